package com.jaldetor.shotnget.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.view.Window;
import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.cmd.PasswordChecker;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.FilesManager2;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.handler.CpdatasHandler;
import com.jaldetor.shotnget.util.DefaultWebViewClient;
import com.jaldetor.shotnget.util.DialogFactory;
import com.jaldetor.shotnget.util.UnlimitedVersionChecker;
import com.jaldetor.shotnget.util.Var;
import com.jaldetor.shotngetcore.listener.OnNavigationScriptUpdaterResultListener;
import com.jaldetor.shotngetcore.listener.OnUnlimitedVersionDialogCloseListener;
import com.jaldetor.shotngetcore.task.NavigationScriptUpdaterTask;
import com.jaldetor.shotngetcore.util.Base64Coder;
import com.jaldetor.shotngetcore.util.Parser;
import com.jaldetor.shotngetcore.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class NavigationActivity extends SherlockBaseActivity {

	/**
	 * Key used both for the start intent's extra and for the saved-state bundle, so a restart
	 * reopens the last shown address.
	 */
	public static final String KEY_URL = "url";

	private static final String KEY_JS = "js";
	
	private static final int REQUEST_FILL = 3000;
	private static final int REQUEST_CONNECT = 3001;
	private static final int REQUEST_PLUGIN = 3002;

	/**
	 * Prefix that marks a navigation for the activity to handle itself instead of letting the
	 * WebView load it.
	 */
	private static final String SHOTNGET_PROTOCOL = "shotnget://localhost/";
	private static final String HOME_URL = "http://www.google.fr";
	
	private ActionBar actionBar;

	private ProgressBar loadingProgressBar;

	private TextView urltextView;
	private EditText urlEditText;

	private Button urlButton;

	private WebView navigationWebView;

	/**
	 * Navigation script text. It stays null until the updater task delivers it or saved state
	 * restores it.
	 */
	private String js;

	private LinearLayout urlLayout;

	/**
	 * True while the URL edit bar replaces the action bar; this changes what Back does.
	 */
	private boolean isEditingUrl;

	/**
	 * Set and cleared by the page callbacks. The refresh item uses it to choose between stopping
	 * the load and reloading.
	 */
	private boolean loading;

	/**
	 * One of the REQUEST_* codes, naming the plus-menu action still pending. It is read after a
	 * password unlock and when a shotnget URL arrives.
	 */
	private int currentRequest;

	/**
	 * Stays null until the options menu is built, so page callbacks check it before swapping the
	 * icon.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * needInjection, jsToInject and injectionUrl are set together after a web account is chosen.
	 * onPageFinished consumes them once.
	 */
	private boolean needInjection;

	private String jsToInject;

	private URL injectionUrl;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.navigation);
		needCheckPassword = false;
		// The address falls back to HOME_URL when neither saved state nor the intent supplies one,
		// or when the supplied value is null.
		String url = HOME_URL;
		if (savedInstanceState != null) {
			url = savedInstanceState.getString(KEY_URL);
			// Restoring the script here keeps the check near the end from starting the updater
			// task again.
			this.js = savedInstanceState.getString(KEY_JS);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				url = this.getIntent().getExtras().getString(KEY_URL);
			}
		}
		if(url == null) {
			url = HOME_URL;
		}

		this.isEditingUrl = false;
		this.needInjection = false;
		
		this.urlLayout = (LinearLayout) this.findViewById(R.id.urlLayout);
		this.urlEditText = (EditText) this.findViewById(R.id.urlEditText);
		this.urlEditText.setText(url);
		this.urlEditText.setSelectAllOnFocus(true);
		// Any editor action, such as the keyboard's Go key, acts like pressing the URL button.
		this.urlEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						urlButton.performClick();
						return false;
					}
				});
		this.urlButton = (Button) this.findViewById(R.id.urlButton);
		this.urlButton.setOnClickListener(new OnUrlButtonClick());

		this.navigationWebView = (WebView) findViewById(R.id.navigationWebView);

		
		// The client mirrors loading state into the custom action bar view and the refresh icon.
		DefaultWebViewClient client = new DefaultWebViewClient(this) {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loading = true;
				loadingProgressBar.setVisibility(View.VISIBLE);
				urltextView.setText(url);
				if(refreshMenuItem != null) {
					refreshMenuItem.setIcon(R.drawable.ic_cancel);
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loading = false;
				loadingProgressBar.setVisibility(View.GONE);
				urltextView.setText(url);
				if(refreshMenuItem != null) {
					refreshMenuItem.setIcon(R.drawable.ic_refresh);
				}
				
				// Injection runs at most once, after a finished page whose host matches the
				// target. Pages on other hosts, such as a redirect hop, leave the flag set for a
				// later page.
				if(needInjection && NavigationActivity.this.isInjectionTarget(url)) {	
					Log.i("", "" + url);
					navigationWebView.loadUrl("javascript:" + jsToInject);
					needInjection = false;
				}
				
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A true result tells the WebView the URL was handled here and must not be loaded.
				// URLs that processUrl rejects fall back to the default client.
				if(NavigationActivity.this.processUrl(url)) {
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}

		};
		
		navigationWebView.setWebViewClient(client);
		
		navigationWebView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				NavigationActivity.this.setSupportProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
			
			@Override
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				Log.i("JAVASCRIPT", "" + message);
				super.onConsoleMessage(message, lineNumber, sourceID);
			}
			
			
		});
		navigationWebView.loadUrl(url);

		WebSettings webSettings = this.navigationWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSavePassword(false);
		
		// Action Bar

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		View customNav = LayoutInflater.from(this).inflate(
				R.layout.navigation_url, null);
		this.urltextView = (TextView) customNav.findViewById(R.id.urlTextView);
		this.urltextView.setOnClickListener(new OnUrltextViewClick());
		this.urltextView.setText(url);
		this.loadingProgressBar = (ProgressBar) customNav
				.findViewById(R.id.loadingProgressBar);
		actionBar.setCustomView(customNav);
		actionBar.setDisplayShowCustomEnabled(true);

		// Chargement du js
		if (this.js == null) {
			String message = getString(R.string.loading);
			OnNavigationScriptUpdaterResultListener listener = new OnNavigationScriptUpdaterResultListener() {

				@Override
				public void onResult(int result, String navigationScript) {
					NavigationActivity.this.js = navigationScript;
				}
			};
			NavigationScriptUpdaterTask task = new NavigationScriptUpdaterTask(
					this, message, listener);
			task.execute();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_JS, this.js);
		// The address saved is the one the action bar shows, which the page callbacks keep in step
		// with the WebView.
		outState.putSerializable(KEY_URL, this.urltextView.getText().toString());
	}

	@Override
	public void onBackPressed() {
		// While editing, Back only closes the edit bar; otherwise it walks WebView history before
		// leaving the activity.
		if (this.isEditingUrl == false) {
			if (this.navigationWebView.canGoBack()) {
				this.navigationWebView.goBack();
			} else {
				super.onBackPressed();
			}
		} else {
			isEditingUrl = false;
			updateActionBar();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu.FIRST is group 1, which onMenuItemSelected routes to navigationGroupClick with item
		// ids 1 to 3.
		MenuItem backMenuItem = menu.add(Menu.FIRST, 1, 1, "back");
		backMenuItem.setIcon(R.drawable.ic_back).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.FIRST, 2, 2, "next").setIcon(R.drawable.ic_next)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		this.refreshMenuItem = menu.add(Menu.FIRST, 3, 3, "refresh");
		this.refreshMenuItem.setIcon(R.drawable.ic_refresh).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Sub menu
		SubMenu plusMenu = menu.addSubMenu(2, 1, 4, "plus");
		MenuItem subMenu1Item = plusMenu.getItem();
		subMenu1Item.setIcon(R.drawable.ic_plus_menu);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		plusMenu.add(2, 2, 2, getString(R.string.fill)).setIcon(
				android.R.drawable.ic_menu_add);
		plusMenu.add(2, 3, 3, getString(R.string.favorites)).setIcon(
				R.drawable.ic_files);
		plusMenu.add(2, 4, 4, getString(R.string.useAnotherDevice)).setIcon(
				android.R.drawable.ic_menu_add);
		if(Utils.isDebug(this)) {
			plusMenu.add(2, 5, 5, "Get JS Version").setIcon(
					android.R.drawable.ic_menu_add);
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean b;
		int group = item.getGroupId();
		int id = item.getItemId();
		// The home button closes the activity; every other item is routed by group id and then by
		// item id.
		if (id == android.R.id.home) {
			this.close();
			b = super.onMenuItemSelected(featureId, item);
		} else {
			switch (group) {
			case 1: // navigation
				navigationGroupClick(id);
				break;
			case 2: // plus
				plusGroupClick(id);
				break;
			}
			b = super.onMenuItemSelected(featureId, item);
		}
		return b;
	}

	private class OnUrltextViewClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			NavigationActivity.this.isEditingUrl = true;
			updateActionBar();
		}

	}

	private class OnUrlButtonClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			NavigationActivity.this.isEditingUrl = false;
			updateActionBar();
			// Encoding errors from updateUrl are dropped, leaving the edit bar closed and the page
			// unchanged.
			try {
				updateUrl();
			} catch (UnsupportedEncodingException e) {
			}
		}

	}
	private void navigationGroupClick(int itemId) {
		switch (itemId) {
		case 1: // back
			if (this.navigationWebView.canGoBack()) {
				this.navigationWebView.goBack();
			}
			break;
		case 2: // next
			if (this.navigationWebView.canGoForward()) {
				this.navigationWebView.goForward();
			}
			break;
		case 3: // refresh
			// The same item stops a load in progress or reloads a finished page, matching the icon
			// the page callbacks set.
			if (this.loading) {
				this.navigationWebView.stopLoading();
			} else {
				this.navigationWebView.reload();
			}
			break;
		}
	}

	private void plusGroupClick(int itemId) {
		switch (itemId) {
		case 2: // remplissage
			// When the password check does not report RESULT_CHECKEd, the request code stays
			// stored. The unlock result in onActivityResult then resumes the action.
			this.currentRequest = REQUEST_FILL;
			if (PasswordChecker.checkPassword(this) == PasswordChecker.RESULT_CHECKEd) {
				getFileRequest();
			} else {
				this.currentRequest = REQUEST_FILL;
			}
			break;
		case 3:
			if (PasswordChecker.checkPassword(this) == PasswordChecker.RESULT_CHECKEd) {
				Intent i = new Intent(this, FileSelectionActivity.class);
				i.putExtra("fileType", "WEBACCOUNT");
				startActivityForResult(i, REQUEST_CONNECT);
			} else {
				this.currentRequest = REQUEST_CONNECT;
			}
			break;
		case 4:
			this.currentRequest = REQUEST_PLUGIN;
			if (PasswordChecker.checkPassword(this) == PasswordChecker.RESULT_CHECKEd) {
				getFileRequest();
			}
			break;
		// Item 5 exists only in debug builds and asks the script for its version, which arrives
		// through onConsoleMessage logging.
		case 5:
			this.navigationWebView.loadUrl("javascript:" + this.js
					+ "shotnget_getVersion();");
			break;
		}
	}
	
	/**
	 * Returns true when the URL was consumed and false when the WebView should handle it itself.
	 * Only URLs starting with SHOTNGET_PROTOCOL are consumed, or ones whose decoded form is empty
	 * or unreadable.
	 */
	private boolean processUrl(String strUrl) {	
		boolean b;
		if(strUrl.startsWith(SHOTNGET_PROTOCOL) == false) {
			b = false;
		} else {
			try {
				// Every occurrence of shotnget becomes http, the scheme included, so java.net.URL,
				// which rejects unknown protocols, can parse the query.
				strUrl = strUrl.replace("shotnget", "http");
				URL url = new URL(strUrl);
				String querry = url.getQuery();
				if(querry == null) {
					b = true;
				} else {
					// For example, a query of file= leaves an empty string and shows the no-form
					// dialog, while file=<base64> leaves only the Base64 text.
					querry = querry.replace("file=", "");
					if (querry.equals("")) {
						DialogFactory.build(this, null, getString(R.string.no_form)).show();
						b = true;
					} else {
						String xml;
						try {
							xml = Base64Coder.decodeString(querry);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(),
									getString(R.string.js_error),
									Toast.LENGTH_LONG).show();
							return true;
						}
						// The form XML is parsed by CpdatasHandler into a Fiche used as the
						// template for the entry lookup.
						CpdatasHandler handler = new CpdatasHandler(this, new Handler(), false, false);
						Parser parser = new Parser(handler);
						parser.parse(xml);
						Fiche model = handler.getFile();

						// Both NAME and any existing WAURL get the host alone, while a fresh WAURL
						// copy added below carries the full current address.
						URL currentUrl = new URL(this.urltextView.getText().toString());

						Param name = model.getParam("NAME");
						if (name != null) {
							name.setValue(currentUrl.getHost());
						}
						
						Param urlParam = model.getParam("WAURL");
						if(urlParam != null) {
							urlParam.setValue(currentUrl.getHost());
						}
						
						Param pUrl = DataManager.GetTmplParam("WAURL").copy(null);
						pUrl.setValue(currentUrl.toString());
						model.AjouterParam(pUrl);
						
						// Fill and Connect both go to connectRequest, so the selection comes back
						// with REQUEST_FILL. Any other currentRequest value is ignored, but the
						// URL still counts as handled.
						switch (this.currentRequest) {
						case REQUEST_FILL:
						case REQUEST_CONNECT:
							connectRequest(model);
							break;
						case REQUEST_PLUGIN:
							pluginRequest(model);
							break;
						}
						b = true;
					}
				}
			} catch(MalformedURLException e) {
				e.printStackTrace();
				b = false;
			}
		}
		return b;
	}
	
	/**
	 * Asks the page script for the form to fill. The answer arrives later as a shotnget URL
	 * handled by processUrl.
	 */
	private void getFileRequest() {
		this.navigationWebView.loadUrl("javascript:" + this.js
				+ "shotnget_getFormToFill();");
	}

	/**
	 * The host must match, ignoring case. If the target is https the page must be https too;
	 * otherwise any protocol passes. For example, target https on host h with page http on h gives
	 * false.
	 */
	private boolean isInjectionTarget(String pageUrl) {
		if (this.injectionUrl == null || pageUrl == null) {
			return false;
		}
		try {
			URL page = new URL(pageUrl);
			String host = this.injectionUrl.getHost();
			if (host == null || !host.equalsIgnoreCase(page.getHost())) {
				return false;
			}
			return !"https".equalsIgnoreCase(this.injectionUrl.getProtocol())
					|| "https".equalsIgnoreCase(page.getProtocol());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	private void connectRequest(Fiche file) {
		// Var.modeltemp is a static handoff that lets the started activity read the template
		// Fiche.
		Var.modeltemp = file;

		Intent i = new Intent(this, FileSelectionActivity.class);
		i.putExtra("fileType", file.getType());
		i.putExtra("url", this.urltextView.getText().toString());
		i.putExtra("templateSetted", true);
		// REQUEST_FILL is used here on purpose, so the chosen entry is injected into the current
		// page and not into a freshly loaded one.
		startActivityForResult(i, REQUEST_FILL);
	}

	private void pluginRequest(Fiche file) {
		Var.modeltemp = file;
		Intent i = new Intent(this, PluginActivity.class);
		startActivityForResult(i, REQUEST_PLUGIN);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_FILL:
			if (data != null) {
				String id = data.getStringExtra("id");
				if (id != null) {
					final Fiche file = FilesManager.GetFiche(id);
					// Credit-card entries are refused on a non-https page: the dialog shows and
					// break skips the injection. A malformed current address skips this check and
					// fills anyway.
					if(file.getType().equals("CREDITCARD")) {
						try {
							URL url = new URL(this.urltextView.getText().toString());
							String protocol = url.getProtocol();
							if (protocol != null && !protocol.equals("https")) {
								String title = this.getApplicationContext().getString(R.string.msg_credicard_title);
								String msg = this.getApplicationContext().getString(R.string.msg_credicard);
								DialogFactory.build(this, title, msg).show();
								break;
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
					OnUnlimitedVersionDialogCloseListener listener = new OnUnlimitedVersionDialogCloseListener() {

						@Override
						public void onClose(boolean b) {
							if (b) {
								try {
									String fileXml = file.serialiser();
									// The line breaks from encodeLines are removed so the Base64
									// text fits inside a single-line JavaScript string literal.
									String base64 = Base64Coder.encodeLines(
											fileXml.getBytes()).replace("\n",
											"");

									NavigationActivity.this.navigationWebView
											.loadUrl("javascript:"
													+ NavigationActivity.this.js
													+ "shotnget_setdata(\""
													+ base64 + "\");");

								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					};
					
					UnlimitedVersionChecker.check(this, listener);
				}
			}
			break;
			
		case REQUEST_PLUGIN:
			// The entry the other phone sent, filled in as Fill does; that phone counted the use.
			if (data != null) {
				// The extra file is read without a null check, unlike the other branches' id
				// extras.
				String base64 = Base64Coder.encodeLines(data.getStringExtra("file").getBytes()).replace("\n", "");
				this.navigationWebView.loadUrl("javascript:" + this.js + "shotnget_setdata(\"" + base64 + "\");");
			}
			break;
		
		case REQUEST_CONNECT:
			if (data != null) {
				String id = data.getStringExtra("id");
				if (id != null) {
					final Fiche f = FilesManager.GetFiche(id);
					
					OnUnlimitedVersionDialogCloseListener listener = new OnUnlimitedVersionDialogCloseListener() {

						@Override
						public void onClose(boolean b) {
							if (b) {
								try {
									String fileXml = f.serialiser();
									String base64 = Base64Coder.encodeLines(
											fileXml.getBytes()).replace("\n",
											"");

									
									// Entries without a WAURL param load nothing and inject
									// nothing. Otherwise the first WAURL param's value is loaded
									// and the data is injected once that page finishes.
									ArrayList<Param> urlParams = FilesManager2.getParamsByType(f, "WAURL");
									
									if(urlParams.size() != 0) {
										NavigationActivity.this.needInjection = true;
										NavigationActivity.this.jsToInject = NavigationActivity.this.js
												+ "shotnget_setdata(\""
												+ base64 + "\");";
										
										Param firstUrl = urlParams.get(0);
										String url = firstUrl.getStringValue(f.getuKey());
										try {
											// A URL that cannot be parsed leaves injectionUrl
											// null, so isInjectionTarget rejects every page and
											// the pending injection never runs.
											NavigationActivity.this.injectionUrl = new URL(url);
										} catch (MalformedURLException e) {
											NavigationActivity.this.injectionUrl = null;
										}
										NavigationActivity.this.navigationWebView.loadUrl(url);
									}
									
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					};
					
					UnlimitedVersionChecker.check(this, listener);
					
				}
			}
			break;
		// Any other request code is treated as an unlock screen's result. Var.ResultMDP with
		// debloque true resumes the action stored in currentRequest.
		default:
			switch (resultCode) {
			case Var.ResultMDP:
				boolean mdpOk = data.getBooleanExtra("debloque", false);
				if (mdpOk) {
					switch (this.currentRequest) {
					case REQUEST_FILL:
						getFileRequest();
						break;
					case REQUEST_CONNECT:
						Intent i = new Intent(this,
								FileSelectionActivity.class);
						i.putExtra("fileType", "WEBACCOUNT");
						startActivityForResult(i, REQUEST_CONNECT);
						break;
					case REQUEST_PLUGIN:
						getFileRequest();
						break;
					}

				}
				break;
			}
		}
	}

	private void updateActionBar() {
		if (this.isEditingUrl) {
			this.actionBar.hide();
			this.urlLayout.setVisibility(View.VISIBLE);
			// Entering edit mode copies the shown address into the field and forces the soft
			// keyboard open; leaving it hides the keyboard.
			this.urlEditText.setText(this.urltextView.getText());
			this.urlEditText.requestFocus();
			((InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		} else {
			this.actionBar.show();
			this.urlLayout.setVisibility(View.GONE);
			this.urltextView.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.urlEditText.getWindowToken(), 0);
		}
	}

	private void updateUrl() throws UnsupportedEncodingException {
		String url = this.urlEditText.getText().toString();
		if (url.startsWith("www")) {
			url = "http://" + url;
		}
		if (url.startsWith("http://") == false
				&& url.startsWith("https://") == false) {
			url = "http://www.google.com/search?q="
					+ URLEncoder.encode(url, "UTF-8");
		}
		this.urltextView.setText(url);
		this.navigationWebView.loadUrl(url);
	}
}
