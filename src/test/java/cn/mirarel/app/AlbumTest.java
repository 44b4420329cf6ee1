/*
 * Tests photo picking, album creation, album listing with owner-only editing, and album detail
 * paging and deletion under Robolectric. Photos are written as JPEG files into the public DCIM
 * folder for the selector to find. Albums are created on the test server through call and upload.
 * The static Constants.photoModelList holds the chosen photo paths across activities, so it is
 * cleared before each test and inspected directly.
 */
package cn.mirarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;

import cn.mirarel.app.plugin.photo.Constants;
import cn.mirarel.app.plugin.photo.Util;
import cn.mirarel.app.plugin.photo.photoselector.ui.PhotoPreviewActivity;
import cn.mirarel.app.plugin.photo.photoselector.ui.PhotoSelectorActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AlbumTest extends AppTestBase {

	@Before
	public void noPhotosChosen() {
		// The list is static and would otherwise carry picks from one test into the next.
		Constants.photoModelList.clear();
	}

	/** Photos on the device, where the selector looks for them. */
	private String[] devicePhotos(int count) throws Exception {
		// Files are named p0.jpg, p1.jpg and so on, so a second call overwrites the earlier files
		// rather than adding more.
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dcim.mkdirs();
		String[] paths = new String[count];
		for (int ii = 0; ii < count; ii++) {
			File file = new File(dcim, "p" + ii + ".jpg");
			Files.write(file.toPath(), jpeg());
			paths[ii] = file.getAbsolutePath();
		}
		return paths;
	}

	private static void tapCell(GridView grid, int position) {
		// The position is also used as the row id. The cell must already be laid out for
		// getChildAt to return it.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	private static View popupButton(int id) {
		// Reads the newest popup window the application's shadow has seen, so it must be called
		// right after the control that opens the popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.getContentView().findViewById(id);
	}

	private static void tick(CheckBox box) {
		// Sets the pressed state around the click, so the box reports isPressed() during the
		// click, as it would for a real tap.
		box.setPressed(true);
		box.performClick();
		box.setPressed(false);
	}

	private String album(JSONObject account, String name, int photos) throws Exception {
		// Fields alternate between name and value: albumname first, then one addr entry per photo.
		// Example: 3 photos give 8 entries.
		String[] fields = new String[2 + 2 * photos];
		fields[0] = "albumname";
		fields[1] = name;
		for (int ii = 0; ii < photos; ii++) {
			fields[2 + 2 * ii] = "addr";
			fields[3 + 2 * ii] = upload(account);
		}
		call(account, "album_add", fields);
		// Returns the data_sid of the first entry in the album list, which the callers treat as
		// the album just created.
		return call(account, "album_list", "sid", "-1", "updown", "0").getJSONArray("data").getJSONObject(0).getString("data_sid");
	}

	@Test
	public void pickFromDeviceAndCameraThenPreviewAndDelete() throws Exception {
		signIn("ada", "13400000001");
		devicePhotos(6);
		MyPhotoAlbumAddActivity add = Robolectric.buildActivity(MyPhotoAlbumAddActivity.class).setup().get();
		GridView grid = (GridView) add.findViewById(R.id.noScrollgridview);
		tapCell(grid, 0);
		Dialog choose = ShadowDialog.getLatestDialog();
		choose.findViewById(R.id.choose_by_local).performClick();
		Intent pick = shadowOf(add).getNextStartedActivity();
		// The first pick may take up to 9 photos because none are chosen yet.
		assertEquals(9, pick.getIntExtra("key_max", 0));
		PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, pick).setup().get();
		GridView photos = (GridView) selector.findViewById(R.id.gv_photos_ar);
		assertEquals(6, photos.getAdapter().getCount());
		for (int ii = 0; ii < 3; ii++) {
			tapCell(photos, ii);
		}
		selector.findViewById(R.id.btn_right_lh).performClick();
		assertTrue(selector.isFinishing());
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, null);
		// Three picked photos plus one add cell make 4 grid cells. The add cell sits at position
		// 3, which the next step taps.
		assertEquals(4, grid.getAdapter().getCount());

		tapCell(grid, 3);
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_by_camera).performClick();
		Intent camera = shadowOf(add).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result is simulated by writing a JPEG to the file the camera was asked to
		// fill, before RESULT_OK is delivered.
		Files.write(Util.cameraFile.toPath(), jpeg());
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(4, Constants.photoModelList.size());

		tapCell(grid, 4);
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_by_local).performClick();
		PhotoSelectorActivity more = Robolectric.buildActivity(PhotoSelectorActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
		GridView morePhotos = (GridView) more.findViewById(R.id.gv_photos_ar);
		// With 4 photos already chosen only 5 more fit, so tapping 6 shows the 9-photo limit toast
		// and leaves the list at 9.
		for (int ii = 0; ii < 6; ii++) {
			tapCell(morePhotos, ii);
		}
		assertEquals("最多选择9张图片", ShadowToast.getTextOfLatestToast());
		more.findViewById(R.id.btn_right_lh).performClick();
		assertEquals(9, Constants.photoModelList.size());

		tapCell(grid, 1);
		Intent previewIntent = shadowOf(add).getNextStartedActivity();
		PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, previewIntent).setup().get();
		assertEquals("2/9", text(preview, R.id.tv_percent_app));
		// The expected list is the current one without the second photo, because the preview
		// opened at position 1.
		java.util.List<String> expected = new java.util.ArrayList<>(Constants.photoModelList);
		expected.remove(1);
		preview.findViewById(R.id.gallery_del).performClick();
		assertEquals(expected, Constants.photoModelList);
		// The counter becomes 2/8: the position stays the same while the total drops.
		assertEquals("2/8", text(preview, R.id.tv_percent_app));
	}

	@Test
	public void createAlbumChecksNameAndPhotoCount() throws Exception {
		JSONObject me = signIn("bea", "13400000002");
		String[] photos = devicePhotos(3);
		MyPhotoAlbumAddActivity add = Robolectric.buildActivity(MyPhotoAlbumAddActivity.class).setup().get();
		clickText(add, "完成");
		assertEquals("请输入相册名称", ShadowToast.getTextOfLatestToast());
		// This 16-character name exceeds the 15-character limit.
		type(add, R.id.photo_name, "一二三四五六七八九十一二三四五六");
		clickText(add, "完成");
		assertEquals("相册名称不能大于15个字", ShadowToast.getTextOfLatestToast());
		type(add, R.id.photo_name, "我的瓷器");
		clickText(add, "完成");
		assertEquals("请上传相册照片", ShadowToast.getTextOfLatestToast());
		// Photos are added straight to the static list, skipping the selector. Two photos are
		// refused, and three are accepted.
		Constants.photoModelList.add(photos[0]);
		Constants.photoModelList.add(photos[1]);
		clickText(add, "完成");
		assertEquals("相册至少要上传三张图片", ShadowToast.getTextOfLatestToast());
		Constants.photoModelList.add(photos[2]);
		clickText(add, "完成");
		waitFor(add::isFinishing);
		// 1001 is the result code the add screen sets on success.
		assertEquals(1001, shadowOf(add).getResultCode());
		JSONObject album = call(me, "album_list", "sid", "-1", "updown", "0").getJSONArray("data").getJSONObject(0);
		assertEquals("我的瓷器", album.getString("albumname"));
		assertEquals(3, album.getInt("count"));
	}

	@Test
	public void albumsListAddsAndDeletesForTheOwnerOnly() throws Exception {
		JSONObject me = signIn("cora", "13400000003");
		album(me, "甲", 3);
		album(me, "乙", 4);
		MyPhotoAlbumActivity albums = Robolectric.buildActivity(MyPhotoAlbumActivity.class).setup().get();
		View root = albums.findViewById(android.R.id.content);
		// Polls until both albums are listed. The newer album, 乙, is expected first.
		waitFor(() -> rows(root).GetItemCount() == 2);
		assertEquals("乙", rows(root).getAdapters().get(0).getString("albumname"));
		click(albums, R.id.showPopupWindows);
		popupButton(R.id.add_album).performClick();
		assertEquals(MyPhotoAlbumAddActivity.class.getName(), shadowOf(albums).getNextStartedActivity().getComponent().getClassName());
		click(albums, R.id.showPopupWindows);
		popupButton(R.id.delete_album).performClick();
		// Choosing delete from the popup shows the operation bar. Ticking one row then changes the
		// delete button to 删除(1).
		assertEquals(View.VISIBLE, albums.findViewById(R.id.opt_item).getVisibility());
		tick((CheckBox) rowView(root, 0).findViewById(R.id.delete_btn));
		assertEquals("删除(1)", text(albums, R.id.delete));
		click(albums, R.id.delete);
		waitFor(() -> rows(root).GetItemCount() == 1 && "甲".equals(rows(root).getAdapters().get(0).getString("albumname")));

		JSONObject bob = register("bob", "13400000004", "pw");
		// The ownerid and username extras open another user's albums. The popup button is then
		// hidden, and opening an album passes no userId extra.
		Intent other = new Intent(context, MyPhotoAlbumActivity.class).putExtra("ownerid", bob.getString("userid")).putExtra("username", "bob");
		album(bob, "丙", 3);
		MyPhotoAlbumActivity theirs = Robolectric.buildActivity(MyPhotoAlbumActivity.class, other).setup().get();
		View theirRoot = theirs.findViewById(android.R.id.content);
		waitFor(() -> rows(theirRoot).GetItemCount() == 1);
		assertEquals("丙", rows(theirRoot).getAdapters().get(0).getString("albumname"));
		assertEquals(View.GONE, theirs.findViewById(R.id.showPopupWindows).getVisibility());
		clickRow(theirRoot, 0);
		assertTrue(!shadowOf(theirs).getNextStartedActivity().hasExtra("userId"));
	}

	@Test
	public void albumDetailPagesPhotosAndKeepsThreeOnDelete() throws Exception {
		JSONObject me = signIn("dina", "13400000005");
		String albumId = album(me, "铜器", 4);
		Intent intent = new Intent(context, MyPhotoAlbumDetailActivity.class).putExtra("ablumName", "铜器")
				.putExtra("ablumId", albumId).putExtra("userId", "1");
		MyPhotoAlbumDetailActivity detail = Robolectric.buildActivity(MyPhotoAlbumDetailActivity.class, intent).setup().get();
		GridView grid = (GridView) detail.findViewById(R.id.gridview);
		// Waits until all 4 photos are laid out as grid cells.
		waitFor(() -> grid.getChildCount() == 4);
		grid.getChildAt(1).findViewById(R.id.photo_image).performClick();
		Intent pager = shadowOf(detail).getNextStartedActivity();
		PagerImageActivity images = Robolectric.buildActivity(PagerImageActivity.class, pager).setup().get();
		// Opening the second photo gives 2/4, and moving the pager to index 3 gives 4/4.
		assertEquals("2/4", text(images, R.id.tv_percent_app));
		((android.support.v4.view.ViewPager) images.findViewById(R.id.vp_base_app)).setCurrentItem(3);
		assertEquals("4/4", text(images, R.id.tv_percent_app));

		click(detail, R.id.btn_right_lh);
		popupButton(R.id.add_album).performClick();
		// Adding from the detail screen passes the same album id on.
		assertEquals(albumId, shadowOf(detail).getNextStartedActivity().getStringExtra("ablumId"));
		click(detail, R.id.btn_right_lh);
		popupButton(R.id.delete_album).performClick();
		tick((CheckBox) grid.getChildAt(0).findViewById(R.id.cb_photo_lpsi));
		tick((CheckBox) grid.getChildAt(1).findViewById(R.id.cb_photo_lpsi));
		// Deleting 2 of 4 photos would leave 2, below the minimum of 3, so it is refused.
		// Unticking one leaves a single deletion and 3 photos, which succeeds.
		click(detail, R.id.delete);
		assertEquals("删除剩余的照片不能少于3张", ShadowToast.getTextOfLatestToast());
		// Ticking the second box again clears it, leaving only the first photo selected.
		tick((CheckBox) grid.getChildAt(1).findViewById(R.id.cb_photo_lpsi));
		click(detail, R.id.delete);
		waitFor(() -> grid.getChildCount() == 3);
		JSONArray left = call(me, "album_photo_list", "albumid", albumId).getJSONArray("data");
		assertEquals(3, left.length());
	}
}
