package mo.commax.v1;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity {

	public static final String g_sLocalResourceProtocol="";
	public static String g_sMobileServer="https://mtop.example";
	public static String rootpath="/android_asset/www";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();


		// SystemWebViewEngine 가져옵니다.
		SystemWebViewEngine systemWebViewEngine=(SystemWebViewEngine)appView.getEngine();

		// WebViewClient 객체 생성
		SystemWebViewClient myWebViewClient=new SystemWebViewClient(systemWebViewEngine){
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

				if(url.indexOf("checkedURI")<0)
				{
					Uri uri= Uri.parse(url);
					// 주소의 Scheme을 가져옵니다.
					if (uri.getScheme().equals("xcommaxoffice")) {
						procXMobileProtocol(uri);
						url = "file://" + rootpath + "/molibs/success.json?checkedURI=1";
						return changeReponse(url);
					}
					else if(uri.getScheme().equals("file") && ( url.indexOf(".nsf")>-1 || url.indexOf("/tccins/")>-1 || url.indexOf("/gw_resource/")>-1)){
						url=procPath(url);
						if(url.indexOf(".nsf")==-1 || url.toLowerCase().indexOf("?openelement")>-1 || url.toLowerCase().indexOf("?readform")>-1 || url.toLowerCase().indexOf("?openpage")>-1 || url.toLowerCase().indexOf("?openview")>-1 || url.toLowerCase().indexOf("?readviewentries")>-1 || url.toLowerCase().indexOf("/$file/")>-1){
							return changeReponse(url);
						}
					}
				}
				return super.shouldInterceptRequest(view, url);
			}
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
		};
		// WebViewClient 적용할 WebView 가져오기
		WebView webView=(WebView)systemWebViewEngine.getView();
		// 웹뷰에서 WebViewClient적용
		webView.setWebViewClient(myWebViewClient);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


			WebSettings webSettings = webView.getSettings();
			// https 페이지에서도 http 리소스를 허용
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		// 페이지 이동
		loadUrl(launchUrl);

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setTextZoom(100);					// 폰트 크기를 고정해서 웹뷰에서 폰트 사이즈를 최적화시켜주는 기능을 먹이지 않음
	}
	private WebResourceResponse changeReponse(String url) {
		WebResourceResponse wr=null;
		try {
			URL newurl=new URL(url);

			// file:///android_asset/ 주소는 파일이 아니므로 앱의 assets 에서 읽음
			if(newurl.getProtocol().equals("file") && newurl.getPath().startsWith("/android_asset/")){
				String sAsset=newurl.getPath().substring("/android_asset/".length());
				return new WebResourceResponse(URLConnection.guessContentTypeFromName(sAsset), null, getAssets().open(sAsset));
			}
			URLConnection c=newurl.openConnection();

			// Content-Type 을 MIME 타입과 charset 으로 나눔 (Content-Encoding 은 charset 이 아님)
			String sType=c.getContentType(),sCharset=null;
			int iCharset=sType==null?-1:sType.toLowerCase().indexOf("charset=");
			if(iCharset>-1)
				sCharset=sType.substring(iCharset+8).split(";")[0].replace("\"","").trim();
			wr=new WebResourceResponse(sType==null?null:sType.split(";")[0].trim(), sCharset, c.getInputStream());


		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}				
		return wr;
	}
	private String procPath(String sURL){

		if(IsLocalResourcePath(sURL))
			return ChangeLocalHost(sURL);
		else
			return ChangeProxyHost(sURL);
	}
	private boolean IsLocalResourcePath(String sURL)
	{
		// tccins, gw_resource, nsf 가 포함되지 않은 경우만 로컬 경로로 봄
		return (sURL.toLowerCase().indexOf("/tccins/")>-1 || sURL.toLowerCase().indexOf("/gw_resource/")>-1 || sURL.toLowerCase().indexOf(".nsf")>-1)?false:true;
	}
	private String ChangeLocalHost(String sURL){
		// 주소를 file://, assets/ 로 변환하여 처리합니다.
		Uri uri=Uri.parse(sURL);
		String sSchema,sPath ;
		sSchema = uri.getScheme();	// file
		String sURL_temp = sURL;
		sPath = uri.getPath(); // android_asset/www/index.html

		// file 스킴이면서 rootpath 또는 /data/ 경로인 경우는 그대로 두고, 그 외에는 rootpath 기준 주소로 변환
		if(!sSchema.equalsIgnoreCase("file") || (sPath.indexOf(rootpath)<=-1 && sPath.indexOf("/data/")<=-1)){
			if(sURL_temp.indexOf(rootpath)<0 && sPath.indexOf("/data/")!=0)
				sURL_temp = rootpath + sPath;
			sURL_temp = sSchema + "://" + sURL_temp;
		}

		if(sURL_temp.indexOf("?")==-1)
			sURL_temp += "?checkedURI=1";
		else
			sURL_temp += "&checkedURI=1";

		return sURL_temp;
	}


	private String ChangeProxyHost(String sURL){
		// file 주소를 g_sMobileServer 기준 주소로 변경해줍니다.
		Uri uri= Uri.parse(sURL);
		String sSchema,sPath,sParam ;

		sSchema = uri.getScheme();
		sPath = uri.getEncodedPath(); // /2/webapp/index.html
		sParam = uri.getEncodedQuery();

		String sURL_temp = sURL;
		// http, https 주소는 그대로 둠
		if(sSchema.equalsIgnoreCase("https") || sSchema.equalsIgnoreCase("http")){

		}
		// file 주소는 /android_asset 을 떼고 서버 주소로 변경
		else if(sSchema.equalsIgnoreCase("file")){
			if(sPath.indexOf("/android_asset")>-1){
				sPath = sPath.replace("/android_asset", "");
			}

			sURL_temp = g_sMobileServer + sPath;

			if(sParam!=null)
				sURL_temp += ("?" + sParam);

			Log.i("xmop", "ChangeProxyHost : " + sURL + " -> " + sURL_temp);
		}

		if(sURL_temp.indexOf("?")==-1) // 처리가 끝난 url에 param이 없는 경우
			sURL_temp += "?checkedURI=1";
		else
			sURL_temp += "&checkedURI=1";

		return sURL_temp;
	}

	private void procXMobileProtocol(Uri uri){
		// mserver.set 호스트인 경우 경로의 첫 '/' 뒤를 서버 주소로 사용
		String sHost=uri.getHost();
		if(sHost.equalsIgnoreCase("mserver.set")){
			g_sMobileServer=uri.getPath().substring(1);
		}
	}
}
