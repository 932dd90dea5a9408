/*
 * Shows the privacy policy page from the maps.url base in a WebView, with a spinner while it loads
 * and a tap-to-retry text when it fails. The retry listener and the WebViewClient share a loading
 * flag that records whether the current attempt has failed. That flag decides what onPageFinished
 * does.
 */
package melmelor.magnum.me.il2bosmap;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.concurrent.atomic.AtomicBoolean;

public class PrivacyPolicyActivity extends AppCompatActivity {
  private WebView webView;

  private void loadPolicy() {
    webView.loadUrl(System.getProperty("maps.url", "https://maps.example/") + "privacy_policy.html");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.privacy_policy_layout);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // onReceivedError sets this to false, and a retry sets it back to true. It is an AtomicBoolean
    // so the anonymous callbacks can change it.
    final AtomicBoolean loading = new AtomicBoolean(true);
    final ProgressBar progressBar = findViewById(R.id.progressBar);
    progressBar.setVisibility(View.VISIBLE);
    final TextView retryView = findViewById(R.id.retryText);
    retryView.setVisibility(View.GONE);
    retryView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        webView.setVisibility(View.VISIBLE);
        // Clears the old page before loading the policy again.
        webView.loadUrl("about:blank");
        retryView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loading.set(true);
        loadPolicy();
      }
    });
    webView = findViewById(R.id.webView);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // After an error, the finished page is swapped for a blank one so no error page stays
        // behind. On success, the spinner and retry text are hidden.
        if (!loading.get()) {
          webView.loadUrl("about:blank");
        } else {
          retryView.setVisibility(View.GONE);
          progressBar.setVisibility(View.GONE);
        }
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        webView.setVisibility(View.GONE);
        retryView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        loading.set(false);
      }
    });
    loadPolicy();
  }
}
