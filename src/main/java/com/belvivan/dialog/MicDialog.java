/*
 * Creates one SpeechRecognizer lazily, reuses it for every mic tap while the dialog is open, and
 * destroys it on dismiss. The recognition callbacks move the status text through listening,
 * hearing and processing. Each error code is mapped to a message, and the dialog stays open so the
 * user can tap to try again. A final result whose top candidate is blank counts as no match.
 */
package com.belvivan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.activity.SearchActivity;

import java.util.ArrayList;

/**
 * Voice search. Showing the dialog starts Android's SpeechRecognizer; the partial words are shown
 * while the user speaks, and the first final result opens the search screen with it as "text"
 * (brought to the front when the search screen itself asked). Tapping the mic listens again.
 */
public class MicDialog extends Dialog implements RecognitionListener {

    /**
     * Needed both to create the recognizer and to start the search screen.
     */
    private final Activity activity;
    private final TextView tvResult;
    /**
     * Null until the first listen and again after each dismiss, so a later show builds a fresh
     * recognizer.
     */
    private SpeechRecognizer recognizer;

    public MicDialog(Activity activity) {
        super(activity, R.style.ThemeDialog);
        this.activity = activity;
        setContentView(R.layout.dialog_app_mic);
        tvResult = findViewById(R.id.tv_speech_result);
        findViewById(R.id.fl_mic_button).setOnClickListener(v -> listen());
        findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> dismiss());
        // Every dismiss, including the one in onResults, releases the recognizer. Setting it to
        // null forces listen to create a new one next time.
        setOnDismissListener(d -> {
            if (recognizer != null) recognizer.destroy();
            recognizer = null;
        });
    }

    @Override
    public void show() {
        super.show();
        // Listening starts only after the dialog is on screen.
        listen();
    }

    private void listen() {
        // Repeated mic taps reuse the existing recognizer and only start a new listening session.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(this);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Partial results are what make onPartialResults fire, so words appear while the user is
        // still speaking.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Clears any earlier error or result text before the new session starts.
        tvResult.setText(R.string.voice_search_listening);
        recognizer.startListening(intent);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        tvResult.setText(R.string.voice_search_listening);
    }

    @Override
    public void onBeginningOfSpeech() {
        tvResult.setText(R.string.voice_search_hearing);
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        tvResult.setText(R.string.voice_search_processing);
    }

    @Override
    public void onError(int error) {
        // The network-timeout, network and server codes share one message. Any code not listed,
        // for example ERROR_CLIENT or ERROR_RECOGNIZER_BUSY, falls back to the unavailable
        // message.
        int text;
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
                text = R.string.voice_search_error_network;
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                text = R.string.voice_search_error_no_match;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                text = R.string.voice_search_error_timeout;
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                text = R.string.voice_search_error_permission;
                break;
            default:
                text = R.string.voice_search_error_unavailable;
        }
        tvResult.setText(text);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        ArrayList<String> words = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the top candidate is shown. An empty or missing partial leaves the previous text in
        // place.
        if (words != null && !words.isEmpty() && !words.get(0).isEmpty()) tvResult.setText(words.get(0));
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> words = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A top candidate of only spaces, such as "  ", shows the no-match message and keeps the
        // dialog open.
        if (words == null || words.isEmpty() || words.get(0).trim().isEmpty()) {
            onError(SpeechRecognizer.ERROR_NO_MATCH);
            return;
        }
        // Dismissing first destroys the recognizer before the search screen starts.
        dismiss();
        Intent intent = new Intent(activity, SearchActivity.class);
        // With SINGLE_TOP, a search screen already on top receives the intent through onNewIntent
        // instead of having a second copy stacked on it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The untrimmed top candidate is sent.
        intent.putExtra("text", words.get(0));
        activity.startActivity(intent);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
