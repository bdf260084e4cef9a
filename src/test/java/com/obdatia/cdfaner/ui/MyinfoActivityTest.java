package com.obdatia.cdfaner.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.my.MyVariables;
import com.obdatia.cdfaner.vo.my.Userinfo;
import com.obdatia.standin.ForumServer;
import com.renvelor.dance.R;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Native graphics, so the scaled avatars carry the picked picture's pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyinfoActivityTest extends ForumTestCase {

	/**
	 * Gender code "1" is shown as "男". The saved values are checked in three places: the server
	 * record, a fresh home reply, and the result intent.
	 */
	@Test
	public void savesGenderChosenOnGenderScreenAndSignature() {
		login("alice", "alice123");
		MyinfoActivity my = openMyinfo();
		chooseGender(my, R.id.tv_male);
		assertEquals("男", text(my, R.id.sex));
		((EditText) my.findViewById(R.id.et_motion)).setText("广场舞跳起来");
		my.findViewById(R.id.btn_save).performClick();
		// Saving finishes the screen only after the server answers, so the test waits for
		// isFinishing instead of asserting it at once.
		await(() -> my.isFinishing());

		assertEquals("1", ForumServer.user("alice").gender);
		assertEquals("广场舞跳起来", ForumServer.user("alice").sightml);
		Userinfo later = home(null);
		assertEquals("1", later.getGender());
		assertEquals("广场舞跳起来", later.getSightml());
		// what MyFragment reads back from the result
		assertEquals(Activity.RESULT_OK, shadowOf(my).getResultCode());
		// The result intent carries the edited Userinfo under "userinfo", already updated with the
		// new gender and signature.
		Userinfo back = (Userinfo) shadowOf(my).getResultIntent().getSerializableExtra("userinfo");
		assertEquals("1", back.getGender());
		assertEquals("广场舞跳起来", back.getSightml());
	}

	@Test
	public void uploadsThreeSizesOfGalleryPictureAndServesThemAsAvatar() throws Exception {
		login("alice", "alice123");
		MyinfoActivity my = openMyinfo();
		// pickImageType returns the "action" extra of the chooser's result. The tests show gallery
		// answering 2, camera 1 and cancel 0.
		assertEquals(2, pickImageType(my, R.id.tv_gallery));

		IntentForResult toGallery = shadowOf(my).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, toGallery.intent.getAction());
		assertEquals("image/*", toGallery.intent.getType());
		// the gallery crops the picked picture into EXTRA_OUTPUT, then answers OK
		Uri output = toGallery.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(output.getPath()), 400);
		shadowOf(my).receiveResult(toGallery.intent, Activity.RESULT_OK, new Intent());
		await(() -> ForumServer.avatar("alice", "small") != null);

		// From the 400 pixel source the three uploads come out 48, 120 and 200 pixels wide.
		assertEquals(48, width(ForumServer.avatar("alice", "small")));
		assertEquals(120, width(ForumServer.avatar("alice", "middle")));
		assertEquals(200, width(ForumServer.avatar("alice", "big")));
		// the picked picture itself: red grows to the right, green downwards
		int topRight = ImageIO.read(new ByteArrayInputStream(ForumServer.avatar("alice", "big"))).getRGB(195, 4);
		assertTrue(((topRight >> 16) & 0xff) > 200 && ((topRight >> 8) & 0xff) < 50);
		// the screen fetches avatar.php again and gets the new picture
		final String url = HttpAPI.getUserAvatar(AvatarSizeEnum.BIG, "1");
		// The disc cache is keyed by the avatar URL. Its bytes matching the server's big avatar
		// shows the screen fetched the avatar again after the upload.
		await(() -> Arrays.equals(ForumServer.avatar("alice", "big"), cached(url)));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void galleryThatOnlyAnswersThePickedPictureUploadsIt() throws Exception {
		login("alice", "alice123");
		MyinfoActivity my = openMyinfo();
		pickImageType(my, R.id.tv_gallery);
		IntentForResult toGallery = shadowOf(my).getNextStartedActivityForResult();
		// this gallery leaves EXTRA_OUTPUT alone and answers the picked picture's uri
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/picked.jpg");
		writeJpeg(picked, 400);
		shadowOf(my).receiveResult(toGallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		await(() -> ForumServer.avatar("alice", "big") != null);
		assertEquals(200, width(ForumServer.avatar("alice", "big")));
	}

	@Test
	public void cameraShotIsCroppedInPlaceBeforeUpload() throws Exception {
		// a camera intent's file output goes through the media provider's scan_file first
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		login("alice", "alice123");
		MyinfoActivity my = openMyinfo();
		// Cancel answers action 0 and starts no activity.
		assertEquals(0, pickImageType(my, R.id.tv_cancel));
		assertNull(shadowOf(my).getNextStartedActivityForResult());

		assertEquals(1, pickImageType(my, R.id.tv_camera));
		IntentForResult toCamera = shadowOf(my).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.intent.getAction());
		Uri photo = toCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(photo.getPath()), 640);
		shadowOf(my).receiveResult(toCamera.intent, Activity.RESULT_OK, new Intent());

		// After the camera answers OK, the screen starts a crop instead of uploading. Its input
		// and output are both the photo uri, so the crop overwrites the shot in place.
		IntentForResult toCrop = shadowOf(my).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", toCrop.intent.getAction());
		assertEquals(photo, toCrop.intent.getData());
		assertEquals(photo, toCrop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertNull(ForumServer.avatar("alice", "big"));
		// Overwriting the photo with a 200 pixel JPEG plays the cropper. The upload must carry
		// this cropped file, not the 640 pixel shot.
		writeJpeg(new File(photo.getPath()), 200);
		shadowOf(my).receiveResult(toCrop.intent, Activity.RESULT_OK, new Intent());
		await(() -> ForumServer.avatar("alice", "big") != null);
		assertEquals(200, width(ForumServer.avatar("alice", "big")));
	}

	@Test
	public void cameraShotTakenWhileScreenIsRecreatedGoesToCrop() throws Exception {
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		login("alice", "alice123");
		Intent intent = new Intent(app(), MyinfoActivity.class).putExtra("userinfo", home(null));
		ActivityController<MyinfoActivity> controller = Robolectric.buildActivity(MyinfoActivity.class, intent).setup();
		pickImageType(controller.get(), R.id.tv_camera);
		IntentForResult toCamera = shadowOf(controller.get()).getNextStartedActivityForResult();
		// the system recreates the screen while the camera app is open
		MyinfoActivity my = controller.recreate().get();
		Uri photo = toCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(photo.getPath()), 640);
		shadowOf(my).receiveResult(toCamera.intent, Activity.RESULT_OK, new Intent());
		assertEquals(photo, shadowOf(my).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void genderScreenAnswersCodeOfEachChoiceAndNullOnCancelOrOutsideTouch() {
		int[] views = { R.id.tv_male, R.id.tv_female, R.id.tv_secret, R.id.tv_cancel };
		// The codes line up with views by index. Cancel still answers RESULT_OK, but with no
		// gender extra, which is what lets the profile screen keep its earlier choice.
		String[] codes = { "1", "2", "0", null };
		for (int i = 0; i < views.length; i++) {
			// Each click finishes the activity, so every choice gets a freshly built
			// GenderActivity.
			GenderActivity gender = Robolectric.buildActivity(GenderActivity.class).setup().get();
			gender.findViewById(views[i]).performClick();
			assertTrue(gender.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(gender).getResultCode());
			assertEquals(codes[i], shadowOf(gender).getResultIntent().getStringExtra("gender"));
		}
		GenderActivity gender = Robolectric.buildActivity(GenderActivity.class).setup().get();
		// A click on the panel's more_line row must not close the screen.
		gender.findViewById(R.id.more_line).performClick();
		assertFalse(gender.isFinishing());
		// a touch on the dim area above the panel
		gender.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(gender.isFinishing());
		assertNull(shadowOf(gender).getResultIntent().getStringExtra("gender"));
	}

	@Test
	public void cancelledGenderScreenKeepsEarlierChoice() {
		login("alice", "alice123");
		MyinfoActivity my = openMyinfo();
		// Choosing secret and then cancelling leaves "保密" on screen, and the save sends code "0".
		chooseGender(my, R.id.tv_secret);
		chooseGender(my, R.id.tv_cancel);
		assertEquals("保密", text(my, R.id.sex));
		my.findViewById(R.id.btn_save).performClick();
		await(() -> my.isFinishing());
		assertEquals("0", ForumServer.user("alice").gender);
	}

	@Test
	public void saveWithoutChangesSendsNothingAndSignatureAloneKeepsGender() {
		login("alice", "alice123");
		MyinfoActivity my = openMyinfo();
		chooseGender(my, R.id.tv_cancel);
		my.findViewById(R.id.btn_save).performClick();
		// Opening the gender screen and cancelling changes nothing, so saving only warns and the
		// screen stays open.
		assertEquals("您尚未修改任何信息", ShadowToast.getTextOfLatestToast());
		assertFalse(my.isFinishing());

		((EditText) my.findViewById(R.id.et_motion)).setText("");
		my.findViewById(R.id.btn_save).performClick();
		await(() -> my.isFinishing());
		assertEquals("2", ForumServer.user("alice").gender);
		assertEquals("", ForumServer.user("alice").sightml);
		Userinfo back = (Userinfo) shadowOf(my).getResultIntent().getSerializableExtra("userinfo");
		assertEquals("2", back.getGender());
		assertEquals("", back.getSightml());
	}

	@Test
	public void taInfoShowsHandedUserinfo() {
		login("alice", "alice123");
		// home("2") reads the home reply for uid "2", whose userinfo is bob's.
		Userinfo bob = home("2");
		Intent intent = new Intent(app(), TainfoActivity.class).putExtra("userinfo", bob);
		TainfoActivity ta = Robolectric.buildActivity(TainfoActivity.class, intent).setup().get();
		assertEquals("bob", text(ta, R.id.nickname));
		assertEquals("男", text(ta, R.id.sex));
		assertEquals("人民公园广场舞队队长", text(ta, R.id.et_motion));
		final String url = HttpAPI.getUserAvatar(AvatarSizeEnum.BIG, "2");
		// The screen loads bob's big avatar through the image loader. The wait ends once the
		// loader has cached it under the avatar URL.
		await(() -> cached(url) != null);

		// An empty signature shows the placeholder sentence, and gender "2" shows "女".
		bob.setSightml("");
		bob.setGender("2");
		ta = Robolectric.buildActivity(TainfoActivity.class, intent.putExtra("userinfo", bob)).setup().get();
		assertEquals("女", text(ta, R.id.sex));
		assertEquals("这家伙很懒，没有留下只字片语...", text(ta, R.id.et_motion));
	}

	/** The home reply's userinfo (mine when uid is null), read as MyFragment and TaFragment read it. */
	private static Userinfo home(String uid) {
		// The one-element array lets the anonymous callback pass its result out, because a
		// captured local must be effectively final.
		final Userinfo[] got = new Userinfo[1];
		HttpRequest.getHome(app(), 1, null, uid, new AbstractHttpRequestCallBack<CDFanerVO>(app()) {
			@Override
			public void onSuccess(CDFanerVO cdfaner) {
				// The cast assumes the home reply's variables are MyVariables.
				got[0] = ((MyVariables) cdfaner.getVariables()).getUserinfo();
			}
		});
		// The callback arrives asynchronously, so the method waits until it has stored the
		// userinfo.
		await(() -> got[0] != null);
		return got[0];
	}

	/** MyinfoActivity started as MyInfoTopAdapter starts it, with my userinfo from the home reply. */
	private static MyinfoActivity openMyinfo() {
		Intent intent = new Intent(app(), MyinfoActivity.class).putExtra("userinfo", home(null));
		return Robolectric.buildActivity(MyinfoActivity.class, intent).setup().get();
	}

	private static void chooseGender(MyinfoActivity my, int choice) {
		// sex_line opens GenderActivity for a result. The started intent is then used to build the
		// real GenderActivity, so its extras reach the chooser.
		my.findViewById(R.id.sex_line).performClick();
		// getNextStartedActivityForResult removes the request it returns, so each later call sees
		// only newer requests.
		IntentForResult toGender = shadowOf(my).getNextStartedActivityForResult();
		GenderActivity gender = Robolectric.buildActivity(GenderActivity.class, toGender.intent).setup().get();
		gender.findViewById(choice).performClick();
		deliver(my, toGender, gender);
	}

	/** Opens SelectImageTypeActivity from the camera button, clicks a choice, hands back its action. */
	private static int pickImageType(MyinfoActivity my, int choice) {
		my.findViewById(R.id.btn_camera).performClick();
		IntentForResult toSelect = shadowOf(my).getNextStartedActivityForResult();
		SelectImageTypeActivity select = Robolectric.buildActivity(SelectImageTypeActivity.class, toSelect.intent)
				.setup().get();
		select.findViewById(choice).performClick();
		deliver(my, toSelect, select);
		// Answers -1 when the chooser's result has no "action" extra.
		return shadowOf(select).getResultIntent().getIntExtra("action", -1);
	}

	/**
	 * Checks that the request was aimed at the class of from, then hands from's result code and
	 * intent to to, as the system would on return.
	 */
	private static void deliver(Activity to, IntentForResult request, Activity from) {
		assertEquals(from.getClass().getName(), request.intent.getComponent().getClassName());
		shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static byte[] cached(String url) {
		File f = ImageLoader.getInstance().getDiscCache().get(url);
		try {
			// A missing cache entry or an unreadable file gives null, so a waiting check keeps
			// waiting instead of failing.
			return f == null ? null : Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	/** The device's media provider as far as a camera start reaches it: scan_file leaves the file uri as it is. */
	public static class MediaScan extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Builds a size by size gradient: red is x*255/size, green is y*255/size, and blue is fixed at
	 * 128. For size 400, x = 390 gives red 248. Parent folders are created first so ImageIO.write
	 * can create the file.
	 */
	private static void writeJpeg(File file, int size) throws Exception {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				img.setRGB(x, y, new Color(x * 255 / size, y * 255 / size, 128).getRGB());
			}
		}
		file.getParentFile().mkdirs();
		ImageIO.write(img, "jpg", file);
	}

	private static int width(byte[] jpeg) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth();
	}
}
