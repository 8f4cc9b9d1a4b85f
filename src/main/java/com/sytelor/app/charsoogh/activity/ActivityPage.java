/*
 * Shows one content page whose id comes from the path of a deep-link URI or from the "pageId" and
 * "title" extras. The text is fetched with a POST using the action "getPageDetails". The
 * response's "title" replaces the toolbar title, and its "desc" is rendered as HTML with images
 * and clickable links. A network or parse failure shows a retry view that sends the same request
 * again.
 */
package com.sytelor.app.charsoogh.activity;

import org.apache.commons.lang3.StringEscapeUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.HtmlImageGetter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivityPage extends ToolbarActivity {
    String pageId;
    TextView contentView;

    /**
     * Sends the request, and on a response parses the JSON and renders it. Any exception,
     * including a missing key, leads to the same retry path as a network error.
     */
    private void loadPageDetails(){
        showLoading();
        Request<String> request = new StringRequest(Request.Method.POST, General.getInstance().buildUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideStatusViews();
                try{
                    JSONObject object=new JSONObject(response);
                    String title=object.get("title").toString();
                    String desc=object.get("desc").toString();
                    // Newlines become <br /> because Html.fromHtml collapses raw line breaks, and
                    // "\r" is removed so CRLF gives one break. Example: "a\r\nb" becomes "a<br
                    // />b". unescapeHtml4 then turns entity-escaped markup such as "&lt;b&gt;"
                    // into real tags, so they are rendered.
                    desc= StringEscapeUtils.unescapeHtml4(desc.replace("\n","<br />").replace("\r",""));
                    setupToolbar(ActivityPage.this,title,"");
                    contentView.setText(Html.fromHtml(desc, new HtmlImageGetter(contentView, ActivityPage.this),null));
                    // Without LinkMovementMethod the links in the rendered HTML would not respond
                    // to taps.
                    contentView.setMovementMethod(LinkMovementMethod.getInstance());
                }catch(Exception e){
                    showErrorWithRetry(new Runnable() {
                        @Override
                        public void run() {
                            loadPageDetails();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorWithRetry(new Runnable() {
                    @Override
                    public void run() {
                        loadPageDetails();
                    }
                });
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params=new HashMap<>();
                params.put("action","getPageDetails");
                params.put("pageId",pageId);
                return params;
            }
        };
        // Caching is turned off, so each visit fetches the page again.
        request.setShouldCache(false);
        General.getInstance().addToRequestQueue(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rules_about);
        contentView=(TextView) findViewById(R.id.textView);
        String title="";

        if(getIntent().getData()!=null) {
            Uri uri=getIntent().getData();
            // Every slash is removed from the URI path, so "/12/" gives "12".
            pageId=uri.getPath();
            pageId=pageId.replace("/","");
        } else {
            // The extra title shows until the response's title replaces it.
            title=getIntent().getExtras().getString("title");
            pageId=getIntent().getExtras().getString("pageId");
        }

        setupToolbar(this,title,"");
        hideSearchIcon();

        // A failure in the footer setup is only logged, so the page still loads.
        try {
            setupFooterBack();
        }catch (Exception e){e.printStackTrace();}

        loadPageDetails();
    }
}
