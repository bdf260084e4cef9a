/*
 * TextView that renders HTML, rewrites its URL spans into clickable spans and routes clicks to
 * in-app screens where it can. setLinkText and setLinkeAndImageText turn HTML into spanned text
 * and pass it to parseLinkText, which strips non-image styles and replaces each link with a
 * MyURLSpan. On click, MyURLSpan normalises the link and parses thread, find-post, view-thread and
 * profile links on the forum host; other links open in a browser. Thread links matching the tid
 * from setTid go to the PostChange callback instead of starting a new screen. Measuring, gravity
 * and text setters fall back to plain text when spanned text throws
 * ArrayIndexOutOfBoundsException.
 */
package com.obdatia.cdfaner.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.ui.PersonalPageActivity;
import com.obdatia.cdfaner.ui.ThreadDetailActivity;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.login.LoginVariables;
import com.obdatia.cdfaner.vo.postpage.PostPageVariables;
import com.renvelor.dance.R;

public class ExtendedTextView extends TextView {
  private static final String TAG = "ExtendedTextView";
  
  private static final boolean DEBUG = true;

  public ExtendedTextView(Context context) {
    super(context);
  }

  public ExtendedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ExtendedTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  // If true, will NOT consume touch events that do not actually register a click to a URL.
  boolean dontConsumeNonUrlClicks = true;

  // Set by the movement method when a touch hits a link.
  boolean linkHit;  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // return value per super-method, true if resulting in a link click
    linkHit = false;
    // linkHit was reset just above so that only a hit from this event counts.
    boolean res = super.onTouchEvent(event);

    // With the default true, events that hit no link return false, so parent views can handle
    // them.
    if (dontConsumeNonUrlClicks) return linkHit;
    return res;
  }
  
  public void setLinkeAndImageText(String txt) {
	  // Images load through HtmlImageGetter, which is given the bg_imageloader drawable; here
	  // LocalLinkMovementMethod is used, while setLinkText uses the platform LinkMovementMethod.
	  Spanned span = Html.fromHtml(txt, new HtmlImageGetter(getContext(), this,getResources().getDrawable(R.drawable.bg_imageloader)), null);
	  setText(span);
	  setMovementMethod(LocalLinkMovementMethod.getInstance());
	  parseLinkText(span);
  }
  
  public void setLinkText(String linktxt) {
	  Spanned span = Html.fromHtml(linktxt);
	  setText(span);
	  setMovementMethod(LinkMovementMethod.getInstance());
	  parseLinkText(span);
  }
	  
  public void parseLinkText(Spanned spanhtml) {
		CharSequence text = getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			// Spans of spanhtml are searched over the displayed text's length; a null spanhtml
			// adds no extra links.
			URLSpan[] htmlurls = spanhtml == null ? new URLSpan[0] : spanhtml.getSpans(0, end, URLSpan.class);
			if (urls.length != 0 || htmlurls.length != 0) {
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				// Every character style except ImageSpan is stripped, including the original
				// URLSpans and any bold or colour from the HTML, so only images and the new link
				// spans remain.
				CharacterStyle[] characterStyles = style.getSpans(0, end, CharacterStyle.class);
				for (CharacterStyle characterStyle : characterStyles) {
					if (!(characterStyle instanceof ImageSpan)) {
						style.removeSpan(characterStyle);
					}
				}
				for (URLSpan url : urls) {
					style.removeSpan(url);
					MyURLSpan urlSpan = new MyURLSpan(url.getURL());
					// Offsets come from sp, which style was copied from, so they line up with
					// style.
					style.setSpan(urlSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				for (URLSpan url : htmlurls) {
					style.removeSpan(url);
					MyURLSpan urlSpan = new MyURLSpan(url.getURL());
					// Offsets come from spanhtml, so they match only when spanhtml has the same
					// text as what is displayed.
					style.setSpan(urlSpan, spanhtml.getSpanStart(url), spanhtml.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// Goes through the overridden setText(CharSequence, BufferType) below, with its
				// plain-text fallback.
				setText(style);
			}
		}
  }
  
  public void parseLinkText() {
	  // With null, only the URLSpans already in the displayed text are rewritten.
	  parseLinkText(null);
  }

  private class MyURLSpan extends ClickableSpan {
	private String mUrl;

	MyURLSpan(String url) {
		mUrl = url;
	}

	@Override public void onClick(View widget) {
		String url = formatURL(mUrl);
		if (DEBUG) {
			Log.d(TAG, "onclick:" + url);
		}
		final Uri uri = Uri.parse(url); 
		String host = uri.getHost();
		String tid = "0", pid = "0"; 
		int page = 1;
		boolean openBrowser = true;
		// Only hosts containing forum.example are parsed; every other URL falls through to the
		// browser.
		if (host.toLowerCase().contains("forum.example")) {
			if (url.matches("^.*?thread-\\d+-\\d+-\\d+\\.html.*?$")) { //如果符合帖子格式
				// For ".../thread-123-2-1.html", details becomes ["123","2","1"], giving tid 123
				// and page 2; the third number is not used.
				String[] details = url.replaceAll("^.*?thread-(\\d+)-(\\d+)-(\\d+)\\.html.*?$", "$1|$2|$3").split("\\|");
				if (details != null && details.length == 3) {
					tid = details[0];
					try {
						// A page too large for an int leaves page at 1.
						page = Integer.valueOf(details[1]);
					} catch (Exception e) {
					}
					openBrowser = false;
				}
			} 
			else if ("redirect".equalsIgnoreCase(uri.getQueryParameter("mod")) && "findpost".equalsIgnoreCase(uri.getQueryParameter("goto"))) { 
				// The link carries no page, so the post's page is fetched first; the thread screen
				// starts only in onSuccess, and this method returns without opening anything
				// itself.
				HttpRequest.getPostPage(ExtendedTextView.this.getContext(), "正在获取帖子数据，请稍候...", uri.getQueryParameter("ptid"), uri.getQueryParameter("pid"), new AbstractHttpRequestCallBack<CDFanerVO>(ExtendedTextView.this.getContext()) {
					@Override
					public void onSuccess(CDFanerVO cdfaner) {
						CDFanerVO<PostPageVariables> postPage = cdfaner;
						MyURLSpan.this.startThreadDetailActivity(uri.getQueryParameter("ptid"), postPage.getVariables().getPage(), uri.getQueryParameter("pid"));
					}
				});
				return;
			} 
			else if ("viewthread".equalsIgnoreCase(uri.getQueryParameter("mod"))) { 
				tid = uri.getQueryParameter("tid");
				try {
					// A missing or non-numeric page parameter makes valueOf throw, which keeps
					// page at 1.
					page = Integer.valueOf(uri.getQueryParameter("page"));
				} catch (Exception e) {
				}
				int pidIndex = url.indexOf("#pid");
				if (pidIndex >= 0) {
					// Takes everything after "#pid", so "...&tid=5#pid77" gives pid "77".
					pid = url.substring(pidIndex + 4);
				}
				openBrowser = false;
			}
			else if ("space".equalsIgnoreCase(uri.getQueryParameter("mod"))) {
				String uid = uri.getQueryParameter("uid");
				Intent intent = new Intent(getContext(), PersonalPageActivity.class);
				intent.putExtra("uid", uid);
				String myUid = null;
				if (CDFanerApplication.isLogin()) {
					CDFanerVO<LoginVariables> loginInfo = ((CDFanerApplication)getContext().getApplicationContext()).getLoginInfo();
					if (loginInfo != null && loginInfo.getVariables() != null) {
						myUid = loginInfo.getVariables().getMemberUid();
					}
				}
				// is_mine is true only when the user is logged in and uid equals the member uid,
				// ignoring case; a missing uid gives false.
				intent.putExtra("is_mine", uid != null && uid.equalsIgnoreCase(myUid));
				getContext().startActivity(intent);
				return;
			}
		}

		if (openBrowser) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			getContext().startActivity(intent);
		} else {
			startThreadDetailActivity(tid, page, pid); //进入帖子详细列表
		}
	}
	
	private void startThreadDetailActivity(String tid, int page, String pid) {
		// For the same thread as setTid, the PostChange callback moves within the current screen,
		// which needs setPostChange to have been called.
		if (ExtendedTextView.this.tid.equals(tid)) {
			postChange.changePost(page, pid);
		} else {
			Intent intent = new Intent(getContext(), ThreadDetailActivity.class); 
			intent.putExtra("tid", tid);
			intent.putExtra("pid", pid);
			intent.putExtra("page", page);
			getContext().startActivity(intent);
		}
	}
  }
  
  private static final String formatURL(String path) {
	if (!path.startsWith("http://") && !path.startsWith("https://")) {
		if (path.startsWith("www.forum.example") || path.startsWith("chat.forum.example") || path.startsWith("board.forum.example")) {
			path = "http://" + path;
		} else {
			if (path.startsWith("/")) {
				path = "http://home.app.example" + path;
			} else if (path.matches("^thread-\\d+-\\d+-\\d+\\.html.*$") || path.matches("^forum\\.php.*$")) {
				path = "http://home.app.example/" + path;
			} else {
				path = "http://" + path;
			}
		}
	}
	return path;
  }
  
  public interface PostChange {
	  public void changePost(int page, String pid);
  }
  
  private PostChange postChange;
  /**
   * Defaults to "0", the same value MyURLSpan uses for a link that yields no thread id.
   */
  private String tid = "0";
  public void setTid(String tid) {
	  this.tid = tid;
  }
  public void setPostChange(PostChange postChange) {
	 this.postChange = postChange;
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The fallback drops all spans, including links and images, then measures again.
    try {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } catch (ArrayIndexOutOfBoundsException exception) {
      // Fall back to plain text if measuring the spanned text fails
      setText(getText().toString());
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
  
  @Override
  public void setGravity(int gravity) {
    try {
      super.setGravity(gravity);
    } catch (ArrayIndexOutOfBoundsException exception) {
      setText(getText().toString());
      super.setGravity(gravity);
    }
  }
  
  @Override
  public void setText(CharSequence text, BufferType type) {
    try {
      super.setText(text, type);
    } catch (ArrayIndexOutOfBoundsException exception) {
      // Retries with the String form, which comes back through this override with every span lost.
      setText(text.toString());
    }
  }

}
