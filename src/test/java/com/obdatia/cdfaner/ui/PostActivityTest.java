/*
 * Robolectric tests for the post composer PostActivity. A post there has a title, a board, and
 * content blocks taken from dictation, picked pictures and written text, shown in a grid. Each
 * step helper plays the screen the composer starts: it builds that activity from the recorded
 * intent, clicks it, and delivers its result back. MediaProvider is registered before each test as
 * an in-memory images table. makeImage writes JPEGs listed in it so the multi-picture picker can
 * find them. Sending saves a Draft and starts NewThreadService. runSendService runs that service
 * until it stops itself, after which the tests read the thread and its attachments from
 * ForumServer.
 */
package com.obdatia.cdfaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;

import com.iflytek.cloud.speech.SpeechRecognizer;
import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.service.NewThreadService;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.ContentItem;
import com.obdatia.cdfaner.vo.Draft;
import com.obdatia.cdfaner.vo.square.Board;
import com.obdatia.cdfaner.vo.square.SquareVariables;
import com.obdatia.multipicselect.AssetActivity;
import com.obdatia.multipicselect.ServiceActivity;
import com.obdatia.standin.ForumServer;
import com.obdatia.standin.State;
import com.renvelor.dance.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PostActivityTest extends ForumTestCase {

	@Test
	public void sendsThreadWithDictatedTextPictureAndWrittenText() throws Exception {
		login("alice", "alice123");
		// Boards must be loaded before pickBoard. Without them the category grid is empty and
		// sending refuses with "请选择分类".
		loadBoards();
		PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
		((EditText) post.findViewById(R.id.post_title)).setText("周末广场舞");
		pickBoard(post, "广场舞");
		// the content field takes the dictated text
		post.findViewById(R.id.post_content).requestFocus();
		dictate(post, "今晚七点人民公园见");
		assertEquals("今晚七点人民公园见", text(post, R.id.post_content));
		pickPicture(post, makeImage("Camera", "dance.jpg"));
		writeText(post, "记得带水");
		assertEquals(View.VISIBLE, post.findViewById(R.id.grid).getVisibility());
		// The grid holds three blocks in the order they were added: dictated text, picture,
		// written text.
		assertEquals(3, ((GridView) post.findViewById(R.id.grid)).getAdapter().getCount());

		post.findViewById(R.id.btn_send).performClick();
		// Sending finishes the screen at once and stores a draft with send state 2. The upload is
		// left to the service.
		assertTrue(post.isFinishing());
		List<Draft> drafts = Draft.getDrafts(app());
		assertEquals(1, drafts.size());
		assertEquals(2, drafts.get(0).getSendState());
		ServiceController<NewThreadService> service = runSendService(post);

		State.ForumThread thread = ForumServer.threadBySubject("周末广场舞");
		assertEquals("36", thread.fid);
		State.Post first = ForumServer.postsOf(thread.tid).get(0);
		assertEquals(1, first.aids.size());
		int aid = first.aids.get(0);
		// The blocks are joined with no separator. The picture becomes a centered attachimg tag
		// carrying its aid, at its place between the two texts.
		assertEquals("今晚七点人民公园见[align=center][attachimg]" + aid + "[/attachimg][/align]记得带水",
				first.message);
		assertEquals(first.pid, ForumServer.attachment(aid).pid);
		// Once the thread is sent, the draft is removed and the service stops itself.
		assertTrue(Draft.getDrafts(app()).isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void pictureThatCannotBeUploadedLeavesDraftFailedAndNoThread() throws Exception {
		login("alice", "alice123");
		loadBoards();
		PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
		((EditText) post.findViewById(R.id.post_title)).setText("图片丢了");
		pickPicture(post, makeImage("Camera", "lost.jpg"));
		post.findViewById(R.id.btn_send).performClick();
		Draft draft = Draft.getDrafts(app()).get(0);
		// the scaled copy is cleared from the cache before the service gets to it
		ContentItem picture = ContentItem.getDraftItemList(app(), draft.getId()).get(0);
		assertTrue(new File(picture.getUrl()).delete());
		runSendService(post);

		assertNull(ForumServer.threadBySubject("图片丢了"));
		// Send state 4 marks the failed draft. The picture's attachment id stays empty and no
		// thread is created.
		assertEquals(4, Draft.getDrafts(app()).get(0).getSendState());
		assertEquals("", ContentItem.getDraftItemList(app(), draft.getId()).get(0).getAttachmentId());
	}

	/**
	 * The title is checked before the board, and a title of only spaces counts as blank. Neither
	 * refusal starts the service or stores a draft.
	 */
	@Test
	public void sendRefusesBlankTitleAndMissingBoard() {
		login("alice", "alice123");
		PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
		((EditText) post.findViewById(R.id.post_content)).setText("内容");
		((EditText) post.findViewById(R.id.post_title)).setText("   ");
		post.findViewById(R.id.btn_send).performClick();
		assertEquals("请输入标题！", ShadowToast.getTextOfLatestToast());
		// boards not loaded yet: nothing to pick
		((EditText) post.findViewById(R.id.post_title)).setText("标题");
		post.findViewById(R.id.btn_send).performClick();
		assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());
		assertNull(shadowOf(post).getNextStartedService());
		assertTrue(Draft.getDrafts(app()).isEmpty());
	}

	@Test
	public void dragsPictureBeforeTextThenPreviewsAndDeletesIt() throws Exception {
		login("alice", "alice123");
		PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
		((EditText) post.findViewById(R.id.post_content)).setText("第一段");
		pickPicture(post, makeImage("Camera", "a.jpg"));
		GridView grid = (GridView) post.findViewById(R.id.grid);
		// Dragging cell 1, the picture, onto cell 0 moves the picture in front of the text.
		drag(grid, 1, 0);

		// the cell now first is the picture: it opens the preview
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		IntentForResult toPic = shadowOf(post).getNextStartedActivityForResult();
		assertEquals(PicActivity.class.getName(), toPic.intent.getComponent().getClassName());
		ContentItem item = (ContentItem) toPic.intent.getSerializableExtra("item");
		assertEquals(ContentItem.TYPE_IMAGE, item.getType());
		PicActivity pic = Robolectric.buildActivity(PicActivity.class, toPic.intent).setup().get();
		// Deleting in PicActivity and delivering its result removes the picture. That leaves a
		// single text block, which the screen shows in post_content again.
		pic.findViewById(R.id.btn_delete).performClick();
		deliver(post, toPic, pic);
		await(() -> items(post) == 1);
		assertEquals(View.VISIBLE, post.findViewById(R.id.post_content).getVisibility());
		assertEquals("第一段", text(post, R.id.post_content));
	}

	@Test
	public void textBlockEditedOnInputScreenAndRemovedWhenEmptied() {
		PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
		((EditText) post.findViewById(R.id.post_content)).setText("一");
		post.findViewById(R.id.post_content).requestFocus();
		dictate(post, "二");
		GridView grid = (GridView) post.findViewById(R.id.grid);
		assertEquals(2, items(post));

		// Back on the input screen keeps the edit too
		InputContentActivity input = openText(post, grid, 1);
		assertEquals("二", text(input, R.id.content));
		((EditText) input.findViewById(R.id.content)).setText("三");
		// Leaving the input screen with Back keeps the edit, just as the confirm button does.
		input.onBackPressed();
		closeText(post, input);
		assertEquals("三", ((ContentItem) grid.getAdapter().getItem(1)).getContent());

		input = openText(post, grid, 0);
		((EditText) input.findViewById(R.id.content)).setText("");
		input.findViewById(R.id.btn_sure).performClick();
		closeText(post, input);
		assertEquals(1, items(post));
		assertEquals(View.VISIBLE, post.findViewById(R.id.post_content).getVisibility());
		assertEquals("三", text(post, R.id.post_content));
	}

	@Test
	public void dictationFillsFocusedTitleAndSilenceOnlyWarns() {
		PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
		((EditText) post.findViewById(R.id.post_title)).setText("周末");
		// Dictation with the title focused appends to it: "周末" plus "广场舞" gives "周末广场舞".
		dictate(post, "广场舞");
		assertEquals("周末广场舞", text(post, R.id.post_title));
		post.findViewById(R.id.post_content).requestFocus();
		// A null speech plays silence. It only shows the 10118 warning toast and adds no block.
		dictate(post, null);
		assertEquals("您好像没有说话哦(错误码:10118)", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(post, R.id.post_content));
		assertEquals(0, items(post));
	}

	@Test
	public void photoTakenWhileScreenIsRecreatedIsAdded() throws Exception {
		// The external storage is marked mounted before the camera button is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<PostActivity> controller = Robolectric.buildActivity(PostActivity.class).setup();
		controller.get().findViewById(R.id.btn_camera).performClick();
		IntentForResult toCamera = shadowOf(controller.get()).getNextStartedActivityForResult();
		// the system recreates the screen while the camera app is open
		PostActivity post = controller.recreate().get();
		Uri photo = toCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// An 800 by 600 JPEG written at EXTRA_OUTPUT plays the camera's shot for the recreated
		// screen to add.
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
		shadowOf(post).receiveResult(toCamera.intent, Activity.RESULT_OK, new Intent());
		await(() -> items(post) == 1);
	}

	@Test
	public void pickerSkipsFolderWithoutPicturesAndShowsEmptyFolder() throws Exception {
		PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
		// Only "Gone" holds a listed picture with a folder name. The row inserted below has no
		// bucket name, so the folder list shows exactly one entry.
		File gone = makeImage("Gone", "gone.jpg");
		// a picture the media store lists without a folder name
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, new File(Environment.getExternalStorageDirectory(), "loose.jpg").getPath());
		app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		post.findViewById(R.id.btn_gallery).performClick();
		ServiceActivity folders = Robolectric.buildActivity(ServiceActivity.class,
				shadowOf(post).getNextStartedActivityForResult().intent).setup().get();
		GridView folderGrid = (GridView) folders.findViewById(com.obdatia.multipicselect.R.id.gridViewServicesVertical);
		await(() -> folderGrid.getAdapter().getCount() > 0);
		assertEquals(1, folderGrid.getAdapter().getCount());

		// the picture is deleted elsewhere while the folder list is open
		app().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media.DATA + "=?", new String[] { gone.getPath() });
		folderGrid.performItemClick(null, 0, 0);
		AssetActivity assets = Robolectric.buildActivity(AssetActivity.class,
				shadowOf(folders).getNextStartedActivityForResult().intent).setup().get();
		GridView assetGrid = (GridView) assets.findViewById(com.obdatia.multipicselect.R.id.gridViewAssets);
		await(() -> assetGrid.getAdapter() != null);
		// The empty folder shows its empty view, and OK with nothing picked keeps the screen open.
		assertEquals(View.VISIBLE, assets.findViewById(com.obdatia.multipicselect.R.id.empty_view_layout).getVisibility());
		assets.findViewById(com.obdatia.multipicselect.R.id.buttonOk).performClick();
		assertFalse(assets.isFinishing());
	}

	@Before
	public void mediaStore() {
		// Registered before every test, so the pickers and the camera start all reach this
		// provider for MediaStore's authority.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	// ------------------------------------------------------------------ steps

	/** Loads the boards as CDFanerActivity does when it starts. */
	static void loadBoards() {
		// Fetches the boards and stores them in CDFanerApplication. The screen's category grid is
		// built from that list.
		HttpRequest.getBoard(app(), null, new AbstractHttpRequestCallBack<CDFanerVO>(app()) {
			@Override
			public void onSuccess(CDFanerVO cdfaner) {
				CDFanerApplication.setBoardList(
						(ArrayList<Board>) ((SquareVariables) cdfaner.getVariables()).getBoardList());
			}
		});
		await(() -> CDFanerApplication.getBoardList() != null);
	}

	static void pickBoard(PostActivity post, String name) {
		// Opens the category grid and clicks every cell whose board name matches. The button then
		// shows that name and the grid hides.
		post.findViewById(R.id.btn_category).performClick();
		GridView grid = (GridView) post.findViewById(R.id.category_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (name.equals(((Board) grid.getAdapter().getItem(i)).getName())) {
				grid.performItemClick(null, i, i);
			}
		}
		assertEquals(name, ((android.widget.Button) post.findViewById(R.id.btn_category)).getText().toString());
		assertEquals(View.GONE, grid.getVisibility());
	}

	/** Speaks into the speech dialog the microphone button opens. */
	static void dictate(PostActivity post, String speech) {
		// The pending speech is set before the microphone button opens the dialog. The wait ends
		// once the recognizer has stopped listening.
		SpeechRecognizer.setPendingSpeech(speech);
		post.findViewById(R.id.btn_speek).performClick();
		await(() -> !SpeechRecognizer.createRecognizer(post).isListening());
	}

	/** Picks the picture through the folder list and the folder's grid. */
	static void pickPicture(PostActivity post, File picture) {
		int before = items(post);
		post.findViewById(R.id.btn_gallery).performClick();
		IntentForResult toFolders = shadowOf(post).getNextStartedActivityForResult();
		ServiceActivity folders = Robolectric.buildActivity(ServiceActivity.class, toFolders.intent).setup().get();
		GridView folderGrid = (GridView) folders.findViewById(com.obdatia.multipicselect.R.id.gridViewServicesVertical);
		await(() -> folderGrid.getAdapter().getCount() > 0);
		// The folder is found by the picture's parent folder name, and the picture by the DATA
		// column of its cursor row. Both loops assume the item is listed.
		String dir = picture.getParentFile().getName();
		int f = 0;
		while (!dir.equals(((com.obdatia.multipicselect.Folder) folderGrid.getAdapter().getItem(f)).getDirName())) {
			f++;
		}
		folderGrid.performItemClick(null, f, f);
		IntentForResult toAssets = shadowOf(folders).getNextStartedActivityForResult();
		AssetActivity assets = Robolectric.buildActivity(AssetActivity.class, toAssets.intent).setup().get();
		GridView assetGrid = (GridView) assets.findViewById(com.obdatia.multipicselect.R.id.gridViewAssets);
		await(() -> assetGrid.getAdapter() != null && assetGrid.getAdapter().getCount() > 0);
		int a = 0;
		while (!picture.getPath().equals(((Cursor) assetGrid.getAdapter().getItem(a))
				.getString(((Cursor) assetGrid.getAdapter().getItem(a)).getColumnIndex(MediaStore.Images.Media.DATA)))) {
			a++;
		}
		assetGrid.performItemClick(null, a, a);
		assets.findViewById(com.obdatia.multipicselect.R.id.buttonOk).performClick();
		// Results travel back inner first: the asset grid answers the folder list, and then the
		// folder list answers the composer.
		deliver(folders, toAssets, assets);
		deliver(post, toFolders, folders);
		// The grid growing past its earlier count shows the picked picture was added.
		await(() -> items(post) > before);
	}

	/** Writes a text block on InputContentActivity. */
	static void writeText(PostActivity post, String content) {
		int before = items(post);
		post.findViewById(R.id.btn_text).performClick();
		IntentForResult toInput = shadowOf(post).getNextStartedActivityForResult();
		InputContentActivity input = Robolectric.buildActivity(InputContentActivity.class, toInput.intent).setup().get();
		((EditText) input.findViewById(R.id.content)).setText(content);
		input.findViewById(R.id.btn_sure).performClick();
		deliver(post, toInput, input);
		await(() -> items(post) == before + 1);
	}

	/**
	 * Set by openText and read by closeText, so each closeText must follow its openText.
	 */
	private static IntentForResult textRequest;

	private static InputContentActivity openText(PostActivity post, GridView grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
		textRequest = shadowOf(post).getNextStartedActivityForResult();
		return Robolectric.buildActivity(InputContentActivity.class, textRequest.intent).setup().get();
	}

	private static void closeText(PostActivity post, InputContentActivity input) {
		assertTrue(input.isFinishing());
		deliver(post, textRequest, input);
		// the result is worked on behind a progress dialog
		await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Runs the NewThreadService the activity started until the drafts it sends are done. */
	static ServiceController<NewThreadService> runSendService(Activity from) {
		// Takes the service start the activity recorded and runs it through Robolectric's
		// ServiceController, since the service is not started automatically.
		Intent intent = shadowOf(from).getNextStartedService();
		assertEquals(NewThreadService.class.getName(), intent.getComponent().getClassName());
		ServiceController<NewThreadService> service = Robolectric.buildService(NewThreadService.class, intent);
		// startCommand runs with flags 0 and start id 1.
		service.create().startCommand(0, 1);
		await(() -> shadowOf(service.get()).isStoppedBySelf());
		return service;
	}

	/** Long-presses cell from of the grid and drags it over cell to, then lifts the finger. */
	static void drag(GridView grid, int from, int to) {
		// The move and the lift keep the down time of the long press and both land on the centre
		// of cell to. Idling 200 ms afterwards lets the grid finish the reorder.
		long down = longPress(grid, from);
		View b = grid.getChildAt(to);
		long now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE,
				b.getLeft() + b.getWidth() / 2, b.getTop() + b.getHeight() / 2, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP,
				b.getLeft() + b.getWidth() / 2, b.getTop() + b.getHeight() / 2, 0));
		idle(200);
	}

	/** Holds a finger on a row or cell for a long press; returns the down time (the finger stays down). */
	static long longPress(AbsListView list, int position) {
		// Idling first lets pending layout run, so the child views have their positions. The child
		// index is the position minus the first visible position.
		idle(200);
		View a = list.getChildAt(position - list.getFirstVisiblePosition());
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
				a.getLeft() + a.getWidth() / 2, a.getTop() + a.getHeight() / 2, 0));
		// Idling past the long-press timeout by 200 ms lets the long press fire while the finger
		// is still down.
		idle(ViewConfiguration.getLongPressTimeout() + 200);
		return down;
	}

	static void idle(long ms) {
		// idleFor moves the main looper's clock forward by ms and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static int items(PostActivity post) {
		return ((GridView) post.findViewById(R.id.grid)).getAdapter().getCount();
	}

	static void deliver(Activity to, IntentForResult request, Activity from) {
		assertEquals(from.getClass().getName(), request.intent.getComponent().getClassName());
		shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	/** A JPEG in a camera folder of the external storage, listed in the media store. */
	static File makeImage(String dir, String name) throws Exception {
		// Pictures go under DCIM/dir, so the picker lists them under the folder named dir.
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + dir + "/" + name);
		file.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 600; y++) {
			for (int x = 0; x < 800; x++) {
				// Red is x*255/800 in bits 16 to 23, green is y*255/600 in bits 8 to 15, and blue
				// is fixed at 90. For example, pixel (400, 300) gets red 127 and green 127.
				img.setRGB(x, y, (x * 255 / 800) << 16 | (y * 255 / 600) << 8 | 90);
			}
		}
		ImageIO.write(img, "jpg", file);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, dir);
		// date_added is stored in seconds.
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file;
	}

	/** The device's media store, images table only. */
	public static class MediaProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// SQLiteDatabase.create(null) opens an in-memory database, so listed pictures last
			// only as long as this provider instance.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table images (_id integer primary key autoincrement, _data text,"
					+ " bucket_display_name text, date_added integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("images", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The returned uri ends in the new row id, which db.insert gives as -1 when the insert
			// fails.
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is answered as a JPEG.
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("images", selection, args);
		}

		/** A camera intent's file output goes through scan_file first: the file uri stays as it is. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
