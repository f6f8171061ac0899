package com.belvivan.database;

/**
 * Common type of the two id lists, {@link Favorite} and {@link Recent}, so both can be held in one
 * {@code List<History>}.
 */
public interface History {
}
