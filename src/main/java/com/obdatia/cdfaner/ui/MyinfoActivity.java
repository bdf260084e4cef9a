/*
 * Edits the signed-in user's profile: it shows the nickname, gender and signature from the
 * Userinfo passed in the intent, sends a changed gender or signature to the server, and replaces
 * the avatar. Gender comes back from GenderActivity. The avatar path starts at
 * SelectImageTypeActivity and goes either to the camera and then a crop screen, or to a gallery
 * pick, and both end in alterPhoto, which uploads three scaled versions. filePath links these
 * steps: it is chosen before the camera or gallery is launched and read when the result arrives,
 * so it is kept in the saved instance state.
 */
package com.obdatia.cdfaner.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.ImageUtils2;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.login.LoginVariables;
import com.obdatia.cdfaner.vo.my.Userinfo;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 更改我的资料
 */
public class MyinfoActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btnBack, btnCamera;
	// 修改用户性别
	private LinearLayout sexLine;
	private Button btnSave;
	private EditText etMotion;// 个性签名
	private TextView tvNickname, tvSex;
	/**
	 * Read from the "userinfo" intent extra and handed back as the activity result. onCreate and
	 * initView dereference it, so the caller must supply it.
	 */
	private Userinfo userinfo;
	private CDFanerVO<LoginVariables> loginInfo = null;
	private ImageView userAvatar;

	private static final String TAG = "MyinfoActivity";
	/**
	 * Request codes let onActivityResult tell which launched screen is answering, so each value
	 * must differ from the others.
	 */
	private static final int REQUESTCODE_IMG = 20001;
	private static final int REQUESTCODE_GALLERY = 20004;
	private static final int REQUESTCODE_CROP_PICTURE = 20005;
	private static final int REQUESTCODE_SEX = 20002;
	private static final int REQUESTCODE_CAMERA = 20003;
	/**
	 * After onCreate this ends with a separator, so file names are appended to it directly.
	 */
	private String imageDir;
	private String filePath;
	/**
	 * The big-size avatar address for this user. It stays the same after an upload, so its cache
	 * entries are cleared before each display to force a fresh download.
	 */
	private String avatarUrl = null;
	/**
	 * gender and sightml hold only values that differ from userinfo. A null value means unchanged
	 * and is sent as null in the update.
	 */
	private String gender = null;
	private String sightml = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		userinfo = (Userinfo) getIntent().getSerializableExtra("userinfo");
		loginInfo = ((CDFanerApplication) getApplicationContext())
				.getLoginInfo();
		this.avatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.BIG,
				userinfo.getUid());
		initView();
		// Creates the app folder on external storage first and then the capture_images folder
		// inside it, because mkdir creates only one level at a time.
		this.imageDir = Environment.getExternalStorageDirectory()
				+ File.separator + "com.obdatia.cdfaner";
		File imageDirFile = new File(imageDir);
		if (!imageDirFile.exists()) {
			imageDirFile.mkdir();
		}
		imageDir += File.separator + "capture_images" + File.separator;
		File imageDirs = new File(imageDir);
		if (!imageDirs.exists()) {
			imageDirs.mkdir();
		}
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnSave = (Button) findViewById(R.id.btn_save);

		sexLine = (LinearLayout) findViewById(R.id.sex_line);
		tvSex = (TextView) findViewById(R.id.sex);

		tvNickname = (TextView) findViewById(R.id.nickname);
		etMotion = (EditText) findViewById(R.id.et_motion);
		userAvatar = (ImageView) findViewById(R.id.useravatar);
		btnCamera = (ImageButton) findViewById(R.id.btn_camera);

		btnBack.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		sexLine.setOnClickListener(this);
		btnCamera.setOnClickListener(this);

		tvNickname.setText(userinfo.getUsername());
		// Maps gender code "0", "1" or "2" to its label. Any other code leaves the text from the
		// layout.
		if ("0".equals(userinfo.getGender())) {
			tvSex.setText("保密");
		} else if ("1".equals(userinfo.getGender())) {
			tvSex.setText("男");
		} else if ("2".equals(userinfo.getGender())) {
			tvSex.setText("女");
		}
		etMotion.setText(userinfo.getSightml());

		// Evicting both the memory and disc entries means the picture shown is downloaded again
		// rather than taken from a cache.
		ImageLoader.getInstance().getMemoryCache().remove(avatarUrl);
		ImageLoader.getInstance().getDiscCache().delete(avatarUrl);
		ImageLoader.getInstance().displayImage(avatarUrl, userAvatar,
				CDFanerApplication.getImageOptions());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// The back button returns userinfo as the result, the same way onBackPressed does.
		if (v == btnBack) {
			Intent bIntent = new Intent();
			bIntent.putExtra("userinfo", userinfo);
			setResult(RESULT_OK, bIntent);
			finish();

		} else if (v == btnSave) {
			MobclickAgent.onEvent(this, "Sign");
			save();
		} else if (v == sexLine) {
			Intent intent = new Intent(this, GenderActivity.class);
			startActivityForResult(intent, REQUESTCODE_SEX);
		} else if (v == btnCamera) {
			Intent intent = new Intent(this, SelectImageTypeActivity.class);
			startActivityForResult(intent, REQUESTCODE_IMG);
		}
	}

	private void save() {
		// The signature is kept only if it differs from the stored one. Gender is set only by a
		// GenderActivity result. For example, with the signature untouched and gender "2" picked,
		// the request carries gender "2" and a null signature. If neither changed, no request is
		// sent.
		String _sightml = etMotion.getEditableText().toString();
		if (!StringUtils.equals(_sightml, userinfo.getSightml())) {
			this.sightml = _sightml;
		} else {
			this.sightml = null;
		}
		if (this.gender != null || this.sightml != null) {
			HttpRequest.updateUserinfo(this, "正在提交个人资料...", loginInfo
					.getVariables().getFormhash(), this.gender, this.sightml,
					new AbstractHttpRequestCallBack<CDFanerVO>(this) {

						@Override
						public void onSuccess(CDFanerVO cdfaner) {
							// Success is recognised only by the messageval "editsuccess".
							// Otherwise the server's messagestr is shown and the screen stays
							// open.
							if ("editsuccess".equals(cdfaner.getMessage()
									.getMessageval())) {
								Utils.showToast(MyinfoActivity.this, "保存成功");
								// Only the sent (non-null) fields change; the result carries the userinfo
								// back to MyFragment.
								if (sightml != null) userinfo.setSightml(sightml);
								if (gender != null) userinfo.setGender(gender);
								setResult(RESULT_OK, new Intent().putExtra("userinfo", userinfo));
								finish();
							} else {
								Utils.showToast(MyinfoActivity.this, cdfaner
										.getMessage().getMessagestr());
							}
						}
					});
		} else {
			Utils.showToast(this, "您尚未修改任何信息");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled, so cancelling any step ends that flow silently.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUESTCODE_IMG:
				int action = data.getIntExtra("action", 0);
				if (1 == action) { // 拍照
					// Each capture gets a new file under imageDir, named by the current
					// millisecond.
					filePath = this.imageDir + System.currentTimeMillis()
							+ ".jpg";
					// The camera writes its picture to filePath through EXTRA_OUTPUT. Its
					// REQUESTCODE_CAMERA result then goes to startPhotoZoom.
					Intent imageCaptureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE, null);
					imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(filePath)));
					imageCaptureIntent.putExtra("orientation", 0);
					startActivityForResult(imageCaptureIntent,
							REQUESTCODE_CAMERA);
				} else if (2 == action) { // 相册
					filePath = this.imageDir + System.currentTimeMillis()
							+ ".jpg";
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
					intent.setType("image/*");
					// Asks the gallery for a 1:1 crop of 200 by 200 written to filePath, with no
					// bitmap returned in the result data.
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 200);
					intent.putExtra("outputY", 200);
					intent.putExtra("return-data", false);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(filePath)));
					intent.putExtra("noFaceDetection", false);
					startActivityForResult(intent, REQUESTCODE_GALLERY);
				}
				break;
			case REQUESTCODE_SEX:
				// null is a cancel: the earlier choice stays
				if (data.getStringExtra("gender") == null) break;
				gender = data.getStringExtra("gender");
				if ("0".equals(gender)) {
					tvSex.setText("保密");
				} else if ("1".equals(gender)) {
					tvSex.setText("男");
				} else if ("2".equals(gender)) {
					tvSex.setText("女");
				}
				break;
			// A gallery that crops writes to filePath via EXTRA_OUTPUT, as the crop does; one that
			// does not answers the picked picture's uri instead.
			case REQUESTCODE_GALLERY:
				alterPhoto(new File(filePath).exists() ? Uri.fromFile(new File(filePath)) : data.getData());
				break;
			case REQUESTCODE_CROP_PICTURE:
				// The crop wrote back into filePath, because startPhotoZoom uses the same uri as
				// both input and output.
				alterPhoto(Uri.fromFile(new File(filePath)));
				break;
			case REQUESTCODE_CAMERA:
				startPhotoZoom(Uri.fromFile(new File(filePath)));
				break;
			}
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera or crop app can run while this activity is destroyed. Restoring filePath lets
		// onActivityResult find the file that app wrote.
		outState.putString("filePath", filePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		filePath = savedInstanceState.getString("filePath");
	}

	@Override
	public void onBackPressed() {
		Intent bIntent = new Intent();
		bIntent.putExtra("userinfo", userinfo);
		setResult(RESULT_OK, bIntent);
		super.onBackPressed();
	}

	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square 200 by 200 picture, with face detection off,
		// overwriting the input uri.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, REQUESTCODE_CROP_PICTURE);
	}

	/**
	 * 修改头像
	 */
	private void alterPhoto(Uri uri) {
		// A null uri means the gallery wrote no file and returned no data. The picture is scaled
		// with 48, 120 and 200, and the three results are passed as small, middle and big to
		// updateUserAvatar. Exceptions and OutOfMemoryError both end in a failure toast.
		try {
			if (uri == null) {
				Utils.showToast(MyinfoActivity.this, "获取图像失败");
				return;
			}
			String smallPic = ImageUtils2.scaleBitmap(MyinfoActivity.this, uri,
					48);
			String midPic = ImageUtils2.scaleBitmap(MyinfoActivity.this, uri,
					120);
			String bigPic = ImageUtils2.scaleBitmap(MyinfoActivity.this, uri,
					200);
			HttpRequest
					.updateUserAvatar(
							this,
							"正在上传头像...",
							smallPic,
							midPic,
							bigPic,
							new AbstractHttpRequestCallBack<CDFanerVO>(this) {

								@Override
								public void onSuccess(CDFanerVO cdfaner) {
									// After the upload succeeds, the cached avatar is dropped and
									// reloaded from the same address.
									ImageLoader.getInstance().getMemoryCache()
											.remove(avatarUrl);
									ImageLoader.getInstance().getDiscCache()
											.delete(avatarUrl);
									System.out.println(avatarUrl);
									ImageLoader.getInstance().displayImage(
											avatarUrl, userAvatar,
											CDFanerApplication.getImageOptions());

								}
							});

		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(MyinfoActivity.this, "修改头像失败！");
		} catch (OutOfMemoryError e) {
			Utils.showToast(MyinfoActivity.this, "修改头像失败！");
		}

	}
}
