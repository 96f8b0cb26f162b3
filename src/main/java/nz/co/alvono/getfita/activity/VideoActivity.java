/*
 * Loads the page named by the "url" extra into a web view with JavaScript on, so the player page
 * can run its scripts.
 */
package nz.co.alvono.getfita.activity;

import android.os.Bundle;
import android.webkit.WebView;

import nz.co.alvono.getfita.R;

/**
 * Plays an exercise's video by loading its player page.
 */
public class VideoActivity extends ScreenOnActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exercise_video);

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
