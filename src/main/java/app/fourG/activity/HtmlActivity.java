/*
 * Renders one of four HTML string resources, chosen by the int extra "value".
 */
package app.fourG.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.fourG.vpn.R;

public class HtmlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int value = getIntent().getIntExtra("value", 1005);
        // 1001 shows the privacy policy, 1002 the disclaimer and 1003 the terms; any other value
        // shows the FAQ, including the default 1005 when the extra is missing.
        int page = value == 1001 ? R.string.privacy_policy : value == 1002 ? R.string.disclaimer : value == 1003 ? R.string.terms : R.string.faq;
        TextView textView = new TextView(this);
        textView.setText(Html.fromHtml(getString(page)));
        setContentView(textView);
    }
}
