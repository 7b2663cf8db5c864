/*
 * Hosts the configured site in a full-screen WebView under a reload button, starting at its login
 * page. A shared trust check (https, same host as the configured origin, default port) gates
 * navigation, file picking, downloads and image export. Image export begins either from a custom
 * share link, which reads a page canvas, or from a blob download, which the page reads
 * asynchronously and this activity polls. Both paths decode the PNG into pendingPng, write it to a
 * cache file and share it. Request code 1 marks the image picker and 2 the share, and their
 * results release the picker callback or delete the file.
 */
package in.nordalix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Every trust check compares against this origin's host, so changing it moves the whole trusted
   * boundary.
   */
  private final String origin = BuildConfig.SITE_URL;
  private WebView web;
  /**
   * Holds the picker callback until request 1 returns; it is nulled after each answer so it is
   * answered once.
   */
  private ValueCallback<Uri[]> fileCallback;
  private byte[] pendingPng;
  private File pendingShareFile;
  private boolean trusted(String url) {
    if (url == null) return false;
    Uri u = Uri.parse(url);
    return "https".equals(u.getScheme()) && Uri.parse(origin).getHost().equals(u.getHost())
      && (u.getPort() == -1 || u.getPort() == 443);
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    // Pads the layout by the system window insets so the button and page sit clear of the system
    // bars.
    root.setOnApplyWindowInsetsListener((v, i) -> { v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); return i; });
    // Height is 48dp converted to pixels.
    Button b = new Button(this); b.setText(R.string.reload); b.setOnClickListener(v -> web.reload()); root.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(48*getResources().getDisplayMetrics().density)));
    web = new WebView(this); root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(root);
    // Turns on JavaScript and DOM storage for the site, blocks file and content URLs, mixed
    // content and third-party cookies, and appends an app tag to the user agent.
    WebSettings s = web.getSettings(); s.setUserAgentString(s.getUserAgentString()+" NordalixAndroid/1.1"); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSafeBrowsingEnabled(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { Uri u=r.getUrl(); String url=u.toString();
        if ("nordalix".equals(u.getScheme()) && "share".equals(u.getHost())) { String t=u.getPathSegments().isEmpty()?"":u.getPathSegments().get(0); if("story".equals(t)||"post".equals(t)) exportCanvas(t); return true; }
        // Trusted URLs load in place, except the bare origin in the main frame, which is
        // redirected to /login. Untrusted https main-frame links open externally, and all other
        // untrusted loads are blocked.
        if(trusted(url)) { if(r.isForMainFrame() && (url.equals(origin)||url.equals(origin+"/"))) { v.loadUrl(origin+"/login"); return true; } return false; } if(r.isForMainFrame() && "https".equals(r.getUrl().getScheme())) openBrowser(url); return true; }
      // Only main-frame failures show the toast, so a failing subresource does not interrupt the
      // page.
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e){ if(r.isForMainFrame()) Toast.makeText(MainActivity.this,"Check your internet connection and tap Reload.",Toast.LENGTH_LONG).show(); }
      // Sets a flag on each trusted page so its script can tell it runs inside this app.
      @Override public void onPageFinished(WebView v,String u){ if(trusted(u)) v.evaluateJavascript("window.__nordalixAndroid=true",null); }
    });
    // Untrusted pages get the default handling. A chooser that is still pending is answered with
    // null before being replaced, and if no picker app exists the new callback is cancelled at
    // once.
    web.setWebChromeClient(new WebChromeClient(){ public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> cb,FileChooserParams p){ if(!trusted(v.getUrl()))return false; if(fileCallback!=null)fileCallback.onReceiveValue(null); fileCallback=cb; Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE); try{startActivityForResult(i,1);}catch(Exception e){fileCallback.onReceiveValue(null);fileCallback=null;} return true; } });
    // Blob downloads from the origin, made while on a trusted page, become PNG exports; other
    // trusted URLs open externally, and the rest are ignored.
    web.setDownloadListener((url,ua,cd,mt,cl)->{ if(trusted(web.getUrl())&&url.startsWith("blob:"+origin+"/")) exportPng(url); else if(trusted(url)) openBrowser(url); });
    web.loadUrl(origin + "/login");
  }
  private void openBrowser(String url){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception e){Toast.makeText(this,"Install a browser to open this link.",Toast.LENGTH_SHORT).show();}}
  /**
   * FileReader is asynchronous, so the result lands in window.__nordalixExport for pollPng to
   * collect. The share target is read and cleared, so it applies to one export only. Blobs that
   * are not PNG or exceed 12,000,000 bytes are dropped.
   */
  private void exportPng(String blob){web.evaluateJavascript("(function(){window.__nordalixExport=null;const target=window.__nordalixShareTarget||'';window.__nordalixShareTarget='';fetch("+JSONObject.quote(blob)+").then(r=>r.blob()).then(b=>{if(b.type!=='image/png'||b.size>12000000)return;const reader=new FileReader();reader.onload=()=>{window.__nordalixExport={data:reader.result,target:target}};reader.readAsDataURL(b)}).catch(()=>{});})()",v->pollPng(0));}
  /**
   * Reads the labelled preview canvas as a PNG data URL and returns it with the target straight to
   * consumePng, with no polling needed.
   */
  private void exportCanvas(String target){if(!trusted(web.getUrl()))return;web.evaluateJavascript("(function(){const c=document.querySelector('canvas[aria-label=\\\"Live story preview\\\"]');if(!c)return null;return {data:c.toDataURL('image/png'),target:"+JSONObject.quote(target)+"};})()",v->{if(!consumePng(v)&&(v==null||"null".equals(v)))Toast.makeText(this,"Export failed. Try again.",Toast.LENGTH_SHORT).show();});}
  /**
   * The length cap fits the 12,000,000-byte blob limit: that blob encodes to 16,000,000 base64
   * characters, plus the 22-character prefix gives 16,000,022, under 16,000,100. A plain null
   * means nothing is ready yet, so it returns false without a toast.
   */
  private boolean consumePng(String raw){if(raw==null||"null".equals(raw))return false;try{Object root=new org.json.JSONTokener(raw).nextValue();if(!(root instanceof JSONObject))return false;JSONObject o=(JSONObject)root;String d=o.optString("data",""),target=o.optString("target","");if(!d.startsWith("data:image/png;base64,"))throw new Exception("Invalid export");if(d.length()>16_000_100)throw new Exception("Too large");pendingPng=Base64.decode(d.substring(d.indexOf(',')+1),Base64.DEFAULT);sharePng(target);return true;}catch(Exception e){pendingPng=null;Toast.makeText(this,"Could not export this image.",Toast.LENGTH_SHORT).show();return false;}}
  // Waits for the page's asynchronous blob read, checking up to 80 more times 25 ms apart.
  private void pollPng(int attempt){if(!trusted(web.getUrl()))return;web.postDelayed(()->web.evaluateJavascript("window.__nordalixExport || null",v->{try{if(consumePng(v)){web.evaluateJavascript("window.__nordalixExport=null",null);return;}if(attempt<80)pollPng(attempt+1);else Toast.makeText(this,"Export failed. Try again.",Toast.LENGTH_SHORT).show();}catch(Exception e){pendingPng=null;Toast.makeText(this,"Could not export this image.",Toast.LENGTH_SHORT).show();}}),25);}
  /**
   * Writes to one fixed cache file, overwriting any earlier export. Story and post targets go
   * directly to a fixed app package as a specific action, and any other target gets a generic
   * chooser. Request code 2 makes onActivityResult delete the file afterwards.
   */
  private void sharePng(String target){if(pendingPng==null)return;try{pendingShareFile=new File(getCacheDir(),"nordalix-story.png");try(java.io.FileOutputStream o=new java.io.FileOutputStream(pendingShareFile)){o.write(pendingPng);}Uri uri=FileProvider.getUriForFile(this,"in.nordalix.app.fileprovider",pendingShareFile);Intent i=new Intent("story".equals(target)?"com.instagram.share.ADD_TO_STORY":"post".equals(target)?"com.instagram.share.ADD_TO_FEED":Intent.ACTION_SEND);if("story".equals(target)||"post".equals(target))i.setPackage("com.instagram.android");i.setDataAndType(uri,"image/png");i.putExtra(Intent.EXTRA_STREAM,uri);i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);startActivityForResult(("story".equals(target)||"post".equals(target))?i:Intent.createChooser(i,"Share Nordalix story"),2);}catch(Exception e){clearShareFile();Toast.makeText(this,"No sharing app could open this image.",Toast.LENGTH_SHORT).show();}}
  private void clearShareFile(){pendingPng=null;if(pendingShareFile!=null){pendingShareFile.delete();pendingShareFile=null;}}
  /**
   * Cancel or missing data gives the picker null. The share file is removed whatever result the
   * share returns.
   */
  @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode==1&&fileCallback!=null){Uri[] u=resultCode==RESULT_OK&&data!=null?new Uri[]{data.getData()}:null;fileCallback.onReceiveValue(u);fileCallback=null;}if(requestCode==2)clearShareFile();}
  @Override public void onBackPressed(){if(web.canGoBack())web.goBack();else super.onBackPressed();}
  /**
   * Releases a pending picker and the temporary file before the WebView is destroyed.
   */
  @Override protected void onDestroy(){if(fileCallback!=null)fileCallback.onReceiveValue(null);clearShareFile();web.destroy();super.onDestroy();}
}
