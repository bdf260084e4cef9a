/*
 * Lets the user compose a reply to a forum thread, or to one quoted post, as an ordered list of
 * text and image items held in itemList. Items come from the inline editor, speech dictation, the
 * camera, the gallery, or child editing screens through onActivityResult, and showItems picks a
 * layout by the list's size and item types. Sending goes through reply(): images that have no
 * attachment id yet are uploaded one by one by UploadImageTask, with progress posted through
 * MyHandler to a popup. After that, constuctText joins text and attachment tags and sendText posts
 * them. The server's message value then decides between returning floor and pid to the caller,
 * forcing a new login, or showing a toast.
 */
package com.obdatia.cdfaner.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.adapter.PostItemAdapter;
import com.obdatia.cdfaner.constants.URLs;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.ImageUtils2;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.UploadUtil;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.ContentItem;
import com.obdatia.cdfaner.vo.Variables;
import com.obdatia.cdfaner.vo.threaddetail.FastReplyVariables;
import com.obdatia.cdfaner.vo.threaddetail.Post;
import com.obdatia.cdfaner.vo.threaddetail.ThreadDetailVariables;
import com.obdatia.cdfaner.widget.CustomSpeekDialog;
import com.obdatia.multipicselect.ServiceActivity;
import com.renvelor.dance.R;
import com.iflytek.cloud.speech.RecognizerListener;
import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechListener;
import com.iflytek.cloud.speech.SpeechRecognizer;
import com.iflytek.cloud.speech.SpeechUser;
import com.iflytek.mscdemo.util.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.askerov.dynamicgid.DynamicGridView;

public class ReplyActivity extends BaseActivity implements View.OnClickListener{

    private static final boolean DEBUG = true;
    private static final String TAG = "ReplyActivity";
    /**
     * Request codes given to startActivityForResult and switched on in onActivityResult; ADDTEXT,
     * ADDPIC and ADDGALLERY append items, while ALTERTEXT and ALTERPIC edit or remove the item at
     * the position the child screen returns.
     */
    private static final int REQUESTCODE_ADDTEXT = 1000;
    private static final int REQUESTCODE_ADDPIC = 1001;
    private static final int REQUESTCODE_ADDGALLERY = 1002;
    private static final int REQUESTCODE_ALTERTEXT = 1003;
    private static final int REQUESTCODE_ALTERPIC = 1004;
    /**
     * Cap on image items, checked before the camera or gallery opens; the gallery is told how many
     * slots remain, e.g. 9 minus 4 existing images allows 5 more.
     */
    private static final int MAX_IMAGE_NUM = 9;
    /**
     * Target width handed to ImageUtils2.scaleBitmap for every picture added from the camera or
     * gallery.
     */
    private static final int DEFAULT_IMAGE_WIDTH = 620;

    /**
     * Sets the upload popup's progress bar to msg.arg1.
     */
    public static final int MSG_UPDATE_PROGRESS = 2000;

    /**
     * Counts one more failed image, shows the failure total and resets the bar to 0.
     */
    public static final int MSG_UPDATE_FAIL_PROGRESS = 2001;

    /**
     * Pre-increments currentNum before each file, so the label reads 1/n for the first upload.
     */
    public static final int MSG_UPDATE_UPLOAD_PROGRESS = 2002;

    /**
     * Shows msg.obj as a toast on the main thread.
     */
    public static final int MSG_SHOW_TOAST_STR = 2003;

    /**
     * Shows the string resource in msg.arg1 as a toast; sendShowToastMessage uses it from
     * background threads.
     */
    public static final int MSG_SHOW_TOAST_RESID = 2004;


    private ImageButton btnCamera, btnGallery, btnText;

    private EditText postContent;

    private Button btnCancel, btnSend;

    private TextView tvTitle;

    private TextView quoteBar;

    private ImageView image;

    private DynamicGridView contentGridView;

    private PostItemAdapter postItemAdapter;

    /**
     * The reply's content in display order; constuctText, sendText and reply read it. showItems
     * copies it into the adapter, and the drop listener copies the dragged order back, so both
     * stay in the same order.
     */
    private ArrayList<ContentItem> itemList = new ArrayList<>();

    /**
     * Thread details from the "variables" extra; sendText takes formhash, fid and tid from it.
     */
    private ThreadDetailVariables variables;

    /**
     * Post being quoted; null means the reply goes to the thread itself and no quote fields are
     * sent.
     */
    private Post replyPost;

    private String threadUser;

    /**
     * Created during field initialisation on the main thread, so posts and messages to it run on
     * the UI thread.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Built once in initPopupWindow and reused for every upload round, including retries.
     */
    private PopupWindow uploadDialog = null;

    private ProgressBar fileUploadProgress = null;

    private TextView imageNumProgress = null;

    private TextView fileFailNumProgress = null;

    private Button finishBtn;

    private Button retryBtn;

    private Button cancelBtn;

    /**
     * Number of images in the current upload round, set in reply().
     */
    private int fileLen = 0;

    /**
     * Files started in this round; reset in reply() and incremented only in MyHandler.
     */
    private int currentNum = 0;

    /**
     * Failed files in this round; reset in reply() and incremented only in MyHandler, and read by
     * onPostExecute to decide whether to offer a retry.
     */
    private int failNum = 0;

    int screenWidth = 0;

    /**
     * Camera output path, set just before the camera is launched and read back when ADDPIC
     * returns.
     */
    private String filePath;

    /**
     * Ends with a separator so a file name can be appended directly.
     */
    private String imageDir;

    private ImageButton btnSpeek;

    private SpeechRecognizer iatRecognizer;

    /**
     * Speech dialog; non-null only while a dictation session is on screen, and set back to null by
     * the listener and by the dialog's buttons after dismissing.
     */
    private CustomSpeekDialog dialog = null;

    /**
     * Dictation callbacks: volume feeds the dialog meter, and partial results build up in
     * mResultText until the last one arrives.
     */
    RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume) {
            if (dialog != null) {
                dialog.setVolume(volume);
            }
        }

        @Override
        public void onResult(final RecognizerResult results, final boolean isLast) {
            // JsonParser turns each result JSON chunk into plain text that is appended to the
            // buffer.
            String text = JsonParser.parseIatResult(results.getResultString());

            mResultText.append(text);

            // Only the final chunk closes the dialog and adds the whole buffer as one new text
            // item, e.g. chunks "hello" and " world" give the single item "hello world".
            if (isLast) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                itemList.add(new ContentItem(ContentItem.TYPE_TEXT, mResultText.toString(), null, null));
                showItems();
            }
        }

        @Override
        public void onError(SpeechError error) {
            // Errors only show the SDK's description; the dialog stays on screen.
            Utils.showToast(ReplyActivity.this, error.getPlainDescription(true));
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, String msg) {

        }
    };

    /**
     * Dictation buffer, cleared in showIatInvisble before each session so every session yields its
     * own item.
     */
    StringBuilder mResultText = new StringBuilder();

    /**
     * Progress dialog shown while onActivityResult processes a result; created lazily and nulled
     * after dismissal so the next result makes a fresh one.
     */
    private ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply);
        // "variables" is needed by sendText, while "replyPost" and "thread_user" decide the title
        // and quote.
        variables = (ThreadDetailVariables) getIntent().getSerializableExtra("variables");
        replyPost = (Post) getIntent().getSerializableExtra("replyPost");
        threadUser = getIntent().getStringExtra("thread_user");
        initView();
        initPopupWindow();
        // Signs in to the speech service; the listener only logs the outcome.
        SpeechUser.getUser().login(this, null, null, "appid=YOUR_APP_ID", new SpeechListener() {
            @Override
            public void onEvent(int eventType, Bundle bundle) {
                if (DEBUG) {
                    Log.d(TAG, "onEvent():" + eventType + ";" + bundle);
                }
            }

            @Override
            public void onData(byte[] bytes) {
                if (DEBUG) {
                    Log.d(TAG, "onData():" + bytes.length);
                }
            }

            @Override
            public void onCompleted(SpeechError speechError) {
                if (speechError == null) {
                    if (DEBUG) {
                        Log.d(TAG, "onCompleted()");
                    }
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "失败。。。" + speechError.getErrorDescription());
                    }
                }
            }
        });
        MobclickAgent.onEvent(this, "Reply", "进入回复界面");
    }

    private void initView() {
        // File.mkdir creates a single level, so the app folder is created before its
        // capture_images child.
        imageDir = Environment.getExternalStorageDirectory() + File.separator
                + "com.obdatia.cdfaner";
        File file = new File(imageDir);
        if (!file.exists()) {
            file.mkdir();
        }

        imageDir += File.separator + "capture_images" + File.separator;

        File file2 = new File(imageDir);
        if (!file2.exists()) {
            file2.mkdir();
        }
        tvTitle = (TextView) findViewById(R.id.tv_title);
        contentGridView = (DynamicGridView) findViewById(R.id.grid);
        btnCamera = (ImageButton) findViewById(R.id.btn_camera);
        btnSpeek = (ImageButton) findViewById(R.id.btn_speek);
        btnGallery = (ImageButton) findViewById(R.id.btn_gallery);
        btnText = (ImageButton) findViewById(R.id.btn_text);
        postContent = (EditText) findViewById(R.id.post_content);
        image = (ImageView) findViewById(R.id.image);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnSend = (Button) findViewById(R.id.btn_send);
        quoteBar = (TextView) findViewById(R.id.quote);
        postItemAdapter = new PostItemAdapter(this, 4);
        contentGridView.setAdapter(postItemAdapter);
        postItemAdapter.notifyDataSetChanged();
        btnCancel.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnCamera.setOnClickListener(this);
        btnGallery.setOnClickListener(this);
        btnText.setOnClickListener(this);
        btnSpeek.setOnClickListener(this);
        // After a drag, itemList is rebuilt from the adapter's order so the sent text follows what
        // the user sees.
        contentGridView.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                contentGridView.stopEditMode();
                itemList.clear();
                itemList.addAll(postItemAdapter.getItems());
            }
        });
        // A long press turns on the grid's drag mode; the drop listener turns it off again.
        contentGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                contentGridView.startEditMode();
                return false;
            }
        });

        // Position indexes itemList directly, which depends on the adapter holding the same order.
        // Text items open InputContentActivity in edit mode, and image items open PicActivity.
        // Both pass the position back for onActivityResult.
        contentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemList.get(position).getType() == ContentItem.TYPE_TEXT) {
                    Intent intent = new Intent(ReplyActivity.this, InputContentActivity.class);
                    intent.putExtra("isAlter", true);
                    intent.putExtra("content", itemList.get(position).getContent());
                    intent.putExtra("position", position);
                    startActivityForResult(intent, REQUESTCODE_ALTERTEXT);
                } else if (itemList.get(position).getType() == ContentItem.TYPE_IMAGE) {
                    Intent intent = new Intent(ReplyActivity.this, PicActivity.class);
                    intent.putExtra("item", itemList.get(position));
                    intent.putExtra("position", position);
                    startActivityForResult(intent, REQUESTCODE_ALTERPIC);
                }
            }
        });

        // When quoting, the title shows the post's author and the quote bar shows a cleaned
        // preview of at most 50 characters; sendText later reads this bar back.
        if (replyPost != null) {
            tvTitle.setText("回复：" + replyPost.getAuthor());
            String message = formatMessage(replyPost.getMessage());
            quoteBar.setText(Html.fromHtml(message));
        } else {
            tvTitle.setText("回复：" + threadUser);
        }

        postContent.requestFocus();

        // Keeps the inline editor in step with itemList. The editor is visible only when the list
        // is empty or holds one text item, as arranged by showItems.
        postContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the editor drops the single text item so the list becomes empty.
                if (StringUtils.isEmpty(s.toString())) {
                    if (itemList.size() == 1
                            && itemList.get(0).getType() == ContentItem.TYPE_TEXT) {
                        itemList.remove(0);
                    }
                } else {
                    // The first typed character creates the text item; later edits overwrite item
                    // 0's content.
                    if (itemList.size() == 0) {
                        itemList.add(new ContentItem(ContentItem.TYPE_TEXT, s.toString(), null, null));
                    }
                    itemList.get(0).setContent(s.toString());
                }
            }
        });
    }

    /**
     * Counts image items for the MAX_IMAGE_NUM checks.
     */
    private int getImageNum() {
        int num = 0;
        for (ContentItem item : itemList) {
            if (item.getType() == ContentItem.TYPE_IMAGE) {
                num++;
            }
        }
        return num;
    }
    /**
     * Builds the reply form fields: the message body plus two flags fixed at "1".
     */
    private void sendText(String text) {
        Map<String, String> map = new HashMap<>();
        map.put("message", text);
        map.put("allownoticeauthor", "1");
        map.put("mobiletype", "1");
        // The quote is sent only when replying to a post and the quote bar is not empty.
        if (replyPost != null && !TextUtils.isEmpty(quoteBar.getText())) {
            map.put("reppid", replyPost.getPid());
            // The post's dateline is in seconds, so it is multiplied by 1000 for Date, which takes
            // milliseconds; Long.valueOf throws NumberFormatException if the value is not numeric.
            map.put("noticetrimstr", "[quote]" + replyPost.getAuthor() + " 发表于 " +
                    new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.valueOf(replyPost.getDbdateline()) * 1000)) + "\n "
                    + quoteBar.getText() + "[/quote]");
        }
        // Every image that already has an attachment id gets an empty description field; images
        // whose upload failed have no id and are left out.
        for (ContentItem item : itemList) {
            if (item.getType() == ContentItem.TYPE_IMAGE && !TextUtils.isEmpty(item.getAttachmentId())) {
                map.put("attachnew[" + item.getAttachmentId() + "][description]", "");
            }
        }

        if (DEBUG) {
            Log.d(TAG, "reply text:" + text);
        }

        HttpRequest.reply(ReplyActivity.this, getResources().getString(R.string.replying), variables.getFormhash(), variables.getFid(), variables.getThread().getTid(), map,
                new AbstractHttpRequestCallBack<CDFanerVO>(ReplyActivity.this) {

                    @Override
                    public void onSuccess(CDFanerVO cdFaner) {
                        // Checks run in order: a missing or empty message value means failure. A
                        // value starting with replyperm_login_nopermission clears the login and
                        // cookie, then reopens WelcomeActivity to log in. Either success value
                        // returns floor and pid as RESULT_OK. Anything else shows the server's
                        // text or the generic failure.
                        if (cdFaner.getMessage() == null) {
                            Utils.showToast(ReplyActivity.this, R.string.fastreply_failure);
                        } else if (TextUtils.isEmpty(cdFaner.getMessage().getMessageval())) {
                            Utils.showToast(ReplyActivity.this, R.string.fastreply_failure);
                        } else if (cdFaner.getMessage().getMessageval().startsWith("replyperm_login_nopermission")) {
                            Utils.showToast(ReplyActivity.this, cdFaner.getMessage().getMessagestr());
                            ((CDFanerApplication) getApplication()).setLoginInfo(null);
                            HttpRequest.removeCookie();
                            ((CDFanerApplication) getApplication()).logout();
                            Intent intent = new Intent(ReplyActivity.this, WelcomeActivity.class);
                            intent.putExtra("start_login", true);
                            startActivity(intent);
                            finish();
                        } else if (TextUtils.equals(cdFaner.getMessage().getMessageval(), "post_reply_succeed")
                                || TextUtils.equals(cdFaner.getMessage().getMessageval(), "cdfer_post_reply_succeed")) {
                            Utils.showToast(ReplyActivity.this, R.string.fastreply_success);
                            Intent intent = new Intent();
                            // Assumes the variables of a success response are FastReplyVariables.
                            intent.putExtra("floor", ((FastReplyVariables) cdFaner.getVariables()).getFloor());
                            intent.putExtra("pid", ((FastReplyVariables) cdFaner.getVariables()).getPid());
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            if (!TextUtils.isEmpty(cdFaner.getMessage().getMessagestr())) {
                                Utils.showToast(ReplyActivity.this, cdFaner.getMessage().getMessagestr());
                            } else {
                                Utils.showToast(ReplyActivity.this, R.string.fastreply_failure);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        super.onFailure(errorMsg);
                    }
                });
    }

    /**
     * Cuts the cleaned text to 50 characters plus "...", e.g. 60 characters become 53; text of 50
     * characters or fewer is returned unchanged.
     */
    private String formatMessage(String message) {
        String content = clearContent(message);
        if (content.length() > 50) {
            return content.substring(0, 50) + "...";
        } else {
            return content;
        }

    }

    /**
     * Null or empty input yields "" so formatMessage can take the length safely.
     */
    private String clearContent(String message) {
        if (TextUtils.isEmpty(message)) {
            return "";
        }
        // Line breaks go first because "." does not match newlines, so multi-line tags would
        // otherwise survive. Quote divs are removed before generic div tags so a quote's inner
        // text is dropped whole, e.g. <div class="quote">old</div>hi becomes hi.
        String s = message.replaceAll("\\r|\\n", "")
                .replaceAll("(?i)<script.*?/>|(?i)<script.*?>.*?</script>", "")
                .replaceAll("(?i)<img.*?>", "").replaceAll("(?i)<blockquote>.*?</blockquote>", "")
                .replaceAll("(?i)<font.*?>", "").replaceAll("(?i)</font>", "")
                .replaceAll("(?i)<a.*?>.*?<\\/a>", "").replaceAll("^\\s+", "")
                .replaceAll("\\s+$", "").replaceAll("<br \\/>", "")
                .replaceAll("<div class=\"quote\">.*?<\\/div>", "")
                .replaceAll("<div.*?>", "").replaceAll("<\\/div>", "")
                .replaceAll("&nbsp;", "").replaceAll("(?i)\\[attach\\]\\d+\\[\\/attach\\]", "");
        // Html.fromHtml decodes whatever markup and entities remain into plain text.
        return Html.fromHtml(s).toString();
    }

    /**
     * Builds the upload popup once, three quarters of the screen wide, e.g. 810 pixels on a
     * 1080-pixel display.
     */
    private void initPopupWindow() {

        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        View v = LayoutInflater.from(this).inflate(R.layout.post_image_window, null);
        uploadDialog = new PopupWindow(v, (screenWidth * 3) / 4, ViewGroup.LayoutParams.WRAP_CONTENT);
        uploadDialog.setFocusable(true);
        fileUploadProgress = (ProgressBar) v.findViewById(R.id.file_upload_progress);
        imageNumProgress = (TextView) v.findViewById(R.id.image_num_progress);
        fileFailNumProgress = (TextView) v.findViewById(R.id.image_fail_num);
        finishBtn = (Button) v.findViewById(R.id.finish_btn);
        retryBtn = (Button) v.findViewById(R.id.retry_btn);
        cancelBtn = (Button) v.findViewById(R.id.cancel_btn);

        // Finish sends the reply with whatever uploaded; failed images lack an id, so constuctText
        // and sendText skip them.
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadDialog.dismiss();
                String text = constuctText();
                sendText(text);
            }
        });

        // Retry runs reply() again, which collects only images still missing an id, so uploaded
        // images are not sent twice.
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reply();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadDialog.dismiss();
            }
        });

    }

    /**
     * Finish and retry stay hidden until UploadImageTask's onPostExecute reveals them.
     */
    private void showUploadDialog() {
        finishBtn.setVisibility(View.GONE);
        retryBtn.setVisibility(View.GONE);
        uploadDialog.showAtLocation((View) findViewById(R.id.activity_reply), Gravity.CENTER, 0, 0);
    }

    /**
     * Only images without an attachment id need uploading, e.g. three images with one already
     * uploaded give fileLen 2.
     */
    private void reply() {
        ArrayList<ContentItem> imageList = new ArrayList<>();
        for (ContentItem item : itemList) {
            if (item.getType() == ContentItem.TYPE_IMAGE && TextUtils.isEmpty(item.getAttachmentId())) {
                imageList.add(item);
            }
        }
        // If any image needs uploading, the counters are reset and the popup opens; the text is
        // sent later from the popup's finish button. With no pending images the text is sent at
        // once.
        if (imageList.size() > 0) {
            fileLen = imageList.size();
            currentNum = 0;
            failNum = 0;
            showUploadDialog();
            new UploadImageTask().execute(imageList.toArray(new ContentItem[imageList.size()]));
        } else {
            String text = constuctText();
            sendText(text);
        }
    }

    /**
     * Walks itemList in order, appending text verbatim and each uploaded image as a centered
     * attachimg tag, e.g. "hi" then image 12 gives
     * hi[align=center][attachimg]12[/attachimg][/align].
     */
    private String constuctText() {
        StringBuilder sb = new StringBuilder();
        for (ContentItem item : itemList) {
            if (item.getType() == ContentItem.TYPE_TEXT) {
                sb.append(item.getContent());
            }
            if (item.getType() == ContentItem.TYPE_IMAGE && !TextUtils.isEmpty(item.getAttachmentId())) {
                sb.append("[align=center][attachimg]").append(item.getAttachmentId()).append("[/attachimg][/align]");
            }
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {

        // The keyboard is hidden for every button except the text button, which may need to show
        // it.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (v != btnText) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        if (v == btnCancel) {
            MobclickAgent.onEvent(this, "Reply", "取消回复");
            finish();
        } else if (v == btnSend) {
            MobclickAgent.onEvent(this, "Reply", "确定回复");
            reply();
        } else if (v == btnCamera) {
            MobclickAgent.onEvent(this, "ShowCamera");
            // The camera writes to external storage, so storage must exist and the image cap must
            // not be reached.
            if (!Utils.isStorageExists()) {
                Utils.showToast(this, R.string.sd_card_is_not_exist_need_to_mount);
                return;
            }
            if (getImageNum() >= MAX_IMAGE_NUM) {
                Utils.showToast(this, R.string.out_of_max_image_num);
                return;
            }
            Log.i(TAG, "拍照");
            // A millisecond timestamp gives each capture its own file name; filePath keeps it for
            // the ADDPIC branch.
            filePath = imageDir + System.currentTimeMillis() + ".jpg";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
            //指定调用相机拍照后照片的储存路径
            intent.putExtra("orientation", 0);
            startActivityForResult(intent, REQUESTCODE_ADDPIC);

        } else if (v == btnGallery) {
            MobclickAgent.onEvent(this, "ShowAlbum");
            Log.i(TAG, "相册");
            int num = getImageNum();
            if (num >= MAX_IMAGE_NUM) {
                Utils.showToast(this, R.string.out_of_max_image_num);
                return;
            }

            Intent intent = new Intent(ReplyActivity.this, ServiceActivity.class);

            // The picker may return only the remaining slots and does not list the app's image
            // cache folder.
            intent.putExtra(ServiceActivity.MAX_SELECT_IMAGE, MAX_IMAGE_NUM - num);
            // 不显示图片缓存目录中的图片
            String shareDir = Environment.getExternalStorageDirectory() + File.separator
                    + "com.obdatia.cdfaner" + File.separator + "imgCache";
            intent.putExtra(ServiceActivity.NOT_SHOW, new String[]{shareDir});

            startActivityForResult(intent, REQUESTCODE_ADDGALLERY);

        } else if (v == btnText) {
            // With an empty list or one text item the inline editor is used. Otherwise
            // InputContentActivity adds a new text item through ADDTEXT.
            if ((itemList.size() == 0 || (itemList.size() == 1 && itemList.get(0).getType() == ContentItem.TYPE_TEXT))) {
                postContent.setVisibility(View.VISIBLE);
                postContent.requestFocus();
                postContent.setSelection(postContent.getEditableText().length());
                imm.showSoftInput(postContent, InputMethodManager.SHOW_FORCED);
            } else {
                Intent intent = new Intent(this, InputContentActivity.class);
                startActivityForResult(intent, REQUESTCODE_ADDTEXT);
            }
        } else if (v == btnSpeek) {

            MobclickAgent.onEvent(this, "Speech");

            //初始化识别无UI识别对象
            //使用SpeechRecognizer对象，可根据回调消息自定义界面；
            iatRecognizer = SpeechRecognizer.createRecognizer(this);

            if (!iatRecognizer.isListening()) {

                if (dialog == null) {
                    dialog = CustomSpeekDialog.createDialog(this);
                }
                // Complete stops listening; cancel aborts. Both close the dialog and clear the
                // field so the next session creates a new one.
                dialog.setOnComplete(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iatRecognizer = SpeechRecognizer.createRecognizer(ReplyActivity.this);
                        iatRecognizer.stopListening();
                        dialog.dismiss();

                        dialog = null;
                    }
                });
                dialog.setOnCancel(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iatRecognizer = SpeechRecognizer.createRecognizer(ReplyActivity.this);
                        iatRecognizer.cancel();
                        dialog.dismiss();
                        dialog = null;
                    }
                });
                dialog.show();
                showIatInvisble();
            }
        }
    }

    /**
     * Sets dictation parameters on a new recognizer, clears the result buffer and starts listening
     * with recognizerListener.
     */
    public void showIatInvisble() {

        iatRecognizer = SpeechRecognizer.createRecognizer(this);
        // 设置听写参数
        iatRecognizer.setParameter("domain", "iat");
        // 设置语言
        iatRecognizer.setParameter("language", "zh_cn");
        // 设置口音
        iatRecognizer.setParameter("accent", "accent");

        mResultText.delete(0, mResultText.length());
        iatRecognizer.startListening(recognizerListener);

    }

    @Override
    protected void onStop() {
        if (iatRecognizer != null) {
            iatRecognizer.cancel();
        }
        super.onStop();

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            Log.d(TAG, itemList.toString());
            Log.d(TAG, postContent.isShown() + ";" + postContent.getEditableText().toString());

            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (pd == null) {
                        pd = new ProgressDialog(ReplyActivity.this);
                    }
                    pd.setMessage("数据处理中...");
                    pd.show();

                }
            });

            new AsyncTask<Void, Integer, Boolean>() {


                @Override
                protected Boolean doInBackground(Void... voids) {

                    switch (requestCode) {
                        case REQUESTCODE_ADDTEXT:
                            String content = data.getStringExtra("content");
                            if (!TextUtils.isEmpty(content)) {
                                itemList.add(new ContentItem(ContentItem.TYPE_TEXT, content, null, null));
                            }
                            break;
                        // Uses filePath saved when the camera was launched. Errors, including
                        // OutOfMemoryError, become a toast through the handler because this runs
                        // off the main thread.
                        case REQUESTCODE_ADDPIC:
                            try {
                                String scaledPath = ImageUtils2.scaleBitmap(ReplyActivity.this, Uri.fromFile(new File(filePath)), DEFAULT_IMAGE_WIDTH);
                                itemList.add(new ContentItem(ContentItem.TYPE_IMAGE, null, scaledPath, null));
                            } catch (Exception e) {
                                sendShowToastMessage(R.string.take_pic_failure);
                            } catch (OutOfMemoryError e) {
                                sendShowToastMessage(R.string.take_pic_failure);
                            }
                            break;
                        case REQUESTCODE_ADDGALLERY:
                            // Each selected path is scaled on its own, so one failure skips only
                            // that picture.
                            ArrayList<String> picList = (ArrayList<String>) data
                                    .getSerializableExtra("selectedPaths");
                            if (picList != null && !picList.isEmpty()) {
                                for (String path : picList) {
                                    try {
                                        String scaledPath = ImageUtils2.scaleBitmap(ReplyActivity.this, Uri.parse(path), DEFAULT_IMAGE_WIDTH);
                                        itemList.add(new ContentItem(ContentItem.TYPE_IMAGE, null, scaledPath, null));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        sendShowToastMessage(R.string.choose_pic_failure);
                                    } catch (OutOfMemoryError e) {
                                        sendShowToastMessage(R.string.choose_pic_failure);
                                    }
                                }
                            }
                            break;
                        case REQUESTCODE_ALTERPIC:
                            // A RESULT_OK from PicActivity removes the image at the returned
                            // position; a missing position (-1) leaves the list unchanged.
                            int pos = data.getIntExtra("position", -1);
                            if (pos != -1) {
                                itemList.remove(pos);
                            }
                            break;
                        case REQUESTCODE_ALTERTEXT:
                            String alteredContent = data.getStringExtra("content");
                            // Returned empty text removes the item; otherwise its content is
                            // replaced. The position defaults to 0.
                            int position = data.getIntExtra("position", 0);
                            if (TextUtils.isEmpty(alteredContent)) {
                                itemList.remove(position);
                            } else {
                                itemList.get(position).setContent(alteredContent);
                            }
                            break;
                    }

                    // The list refresh and dialog dismissal must run on the main thread, so they
                    // are posted through the handler.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            showItems();
                            if (pd != null) {
                                pd.dismiss();
                                pd = null;
                            }

                        }
                    });
                    return true;
                }
            }.execute();
        }
    }

    /**
     * Picks one of three layouts from itemList. An empty list shows a cleared, focused editor. One
     * image shows a full preview that opens PicActivity. One text item shows the editor with its
     * text. More items show the reorderable grid. The adapter is refilled every time.
     */
    private void showItems() {

        if (DEBUG) {
            Log.d(TAG, "showItems():" + itemList.toString());
        }
        if (itemList.size() == 0) {
            image.setVisibility(View.GONE);
            contentGridView.setVisibility(View.GONE);
            postContent.setVisibility(View.VISIBLE);
            // Clearing fires the TextWatcher with empty text, but the list is already empty, so
            // nothing is removed.
            postContent.getEditableText().clear();
            postContent.requestFocus();
        } else if (itemList.size() == 1) {
            if (itemList.get(0).getType() == ContentItem.TYPE_IMAGE) {
                image.setVisibility(View.VISIBLE);
                postContent.setVisibility(View.GONE);
                contentGridView.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage("file://" + itemList.get(0).getUrl()
                        , image, options);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ReplyActivity.this, PicActivity.class);
                        intent.putExtra("item", itemList.get(0));
                        intent.putExtra("position", 0);
                        startActivityForResult(intent, REQUESTCODE_ALTERPIC);
                    }
                });
            } else {
                image.setVisibility(View.GONE);
                postContent.setVisibility(View.VISIBLE);
                contentGridView.setVisibility(View.GONE);
                // setText fires the TextWatcher, which writes the same text back into item 0.
                postContent.setText(itemList.get(0).getContent());
                postContent.setSelection(itemList.get(0).getContent().length());
            }

        } else if (itemList.size() > 1) {
            image.setVisibility(View.GONE);
            postContent.setVisibility(View.GONE);
            contentGridView.setVisibility(View.VISIBLE);
        }

        postItemAdapter.clear();
        postItemAdapter.set(itemList);
        postItemAdapter.notifyDataSetChanged();
    }

    /**
     * Lets background code show a resource toast by passing its id through the main-thread
     * handler.
     */
    private void sendShowToastMessage(int msgId) {
        Message message = mHandler.obtainMessage();
        message.arg1 = msgId;
        message.what = MSG_SHOW_TOAST_RESID;
        mHandler.sendMessage(message);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (DEBUG) {
            Log.d(TAG, "onSaveInstanceState");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (DEBUG) {
            Log.d(TAG, "onRestoreInstanceState");
        }
    }

    /**
     * Display options for the single-image preview in showItems.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory().cacheOnDisc()
            .resetViewBeforeLoading().canDownLoad(true).build();

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive; messages arriving after it is collected are dropped.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<ReplyActivity> mActivity;

        public MyHandler(ReplyActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReplyActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_UPDATE_PROGRESS:
                        activity.fileUploadProgress.setProgress(msg.arg1);
                        break;
                    case MSG_UPDATE_FAIL_PROGRESS:
                        activity.failNum++;
                        activity.fileFailNumProgress.setVisibility(View.VISIBLE);
                        activity.fileFailNumProgress.setText("共" + activity.failNum + "张图片上传失败");
                        activity.fileUploadProgress.setProgress(0);
                        break;
                    case MSG_UPDATE_UPLOAD_PROGRESS:
                        activity.imageNumProgress.setText("当前上传图片：" + (++activity.currentNum) + "/" + activity.fileLen);
                        activity.fileUploadProgress.setProgress(0);
                        break;
                    case MSG_SHOW_TOAST_STR:
                        String tip = (String) msg.obj;
                        Utils.showToast(activity, tip);
                        break;
                    case MSG_SHOW_TOAST_RESID:
                        Utils.showToast(activity, msg.arg1);
                        break;
                }
            }
        }
    }

    /**
     * Uploads the given items one after another with the user's hash and uid. Each success stores
     * the attachment id on the same ContentItem objects held in itemList, which is how
     * constuctText and sendText find them.
     */
    private class UploadImageTask extends AsyncTask<ContentItem, Void, Boolean> {
        @Override
        protected Boolean doInBackground(ContentItem... params) {
            // Requires login info to be present; credentials come from the application object.
            Variables variables = ((CDFanerApplication) getApplication()).getLoginInfo().getVariables();

            Map<String, String> map = new HashMap<>();
            map.put("hash", variables.getHash());
            map.put("uid", variables.getMemberUid());
            for (ContentItem contentItem : params) {
                // Sent before each upload so the label advances to 1/n, 2/n and so on.
                mHandler.sendEmptyMessage(MSG_UPDATE_UPLOAD_PROGRESS);
                String result = UploadUtil.uploadFile2(new File(contentItem.getUrl()), map,
                        URLs.POST_IMAGE, mHandler);
                if (DEBUG) {
                    Log.d(TAG, "uploadImage:(" + contentItem.getUrl() + ")" + result);
                }

                // A null or empty result becomes "", which splits into one field and so counts as
                // a failure.
                if (TextUtils.isEmpty(result)) {
                    result = "";
                }

                // 返回格式以"|"分隔，第二段为状态码，第三段为附件id
                String[] ret_array = result.split("\\|");
                // Success needs exactly five "|"-separated fields, status "0" in the second, and a
                // non-empty id other than "0" in the third, e.g. a|0|123|b|c yields id 123, while
                // a|1|123|b|c is a failure.
                if (ret_array.length == 5) {
                    if (TextUtils.equals(ret_array[1], "0") && !TextUtils.isEmpty(ret_array[2]) && !"0".equals(ret_array[2])) {
                        contentItem.setAttachmentId(ret_array[2]);
                    } else {
                        mHandler.sendEmptyMessage(MSG_UPDATE_FAIL_PROGRESS);
                    }
                } else {
                    mHandler.sendEmptyMessage(MSG_UPDATE_FAIL_PROGRESS);
                }
            }
            // Always true, so finish is always offered.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                finishBtn.setVisibility(View.VISIBLE);
            }
            if (failNum > 0) {
                retryBtn.setVisibility(View.VISIBLE);
            }
        }
    }
}
