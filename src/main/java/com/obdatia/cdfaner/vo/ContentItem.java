/*
 * Represents one segment of a draft post, either text or an image with its URL and uploaded
 * attachment id, and stores segments in the drafts_item table through DBHelper. getMapper turns a
 * cursor row into an item, and getDraftItemList reads a draft's segments sorted by order_num.
 * updateDraftItems replaces a draft's segments by deleting them all and batch-inserting the new
 * list. insertBatch takes each stored order_num from the item's list position and fills in missing
 * ids.
 */
package com.obdatia.cdfaner.vo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.obdatia.cdfaner.db.DBHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 帖子内容可以图文混排，
 * 比如第一段文字，第一幅图，第二段文字，第2图 以此类推，按 orderNum 保存顺序
 */
public class ContentItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values stored in the content_type column.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_IMAGE = 1;

	/** 1图片，0文本 */
	private int type;
	private String content;

	/** 图片URL */
	private String url;

	/** 上传后的图片ID */
	private String attachmentId;

	/**
	 * Id of the owning draft; rows are read and deleted by it.
	 */
	private String draftsId;

	/**
	 * Position within the draft. insertBatch stores the list index in the database but leaves this
	 * field as it was.
	 */
	private int orderNum;
	
	/**
	 * Row key in drafts_item; insertBatch generates a random UUID when it is empty.
	 */
	private String id;

	public ContentItem() {
	}

	/**
	 * Leaves id, draftsId and orderNum unset; insertBatch fills in id and draftsId.
	 */
	public ContentItem(int type, String content, String url, String attachmentId) {
		super();
		this.type = type;
		this.content = content;
		this.url = url;
		this.attachmentId = attachmentId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDraftsId() {
		return draftsId;
	}

	public void setDraftsId(String draftsId) {
		this.draftsId = draftsId;
	}

	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	@Override
	public String toString() {
		return "ContentItem [type=" + type + ", content=" + content + ", url="
				+ url + ", attachmentId=" + attachmentId + ", draftsId="
				+ draftsId + ", orderNum=" + orderNum + ", id=" + id + "]";
	}

	/**
	 * Columns are looked up by name, so the query must return all seven of them, as select * does.
	 */
	public static DBHelper.Mapper<ContentItem> getMapper() {
		return new DBHelper.Mapper<ContentItem>() {

			@Override
			public ContentItem map(Cursor cursor) {
				ContentItem item = new ContentItem();
				item.setId(cursor.getString(cursor.getColumnIndex("id")));
				item.setType(cursor.getInt(cursor.getColumnIndex("content_type")));
				item.setContent(cursor.getString(cursor.getColumnIndex("content")));
				item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				item.setAttachmentId(cursor.getString(cursor.getColumnIndex("attach_id")));
				item.setOrderNum(cursor.getInt(cursor.getColumnIndex("order_num")));
				item.setDraftsId(cursor.getString(cursor.getColumnIndex("drafts_id")));
				return item;
			}
		};
	}
	
	public static void updateContentItem(Context mContext, ContentItem item) {
		// Rewrites every stored field of the row with the item's id, including draftsId, which can
		// move the row to another draft.
		DBHelper.getInstance().update(mContext, "update drafts_item set content=?,url=?,attach_id=?,content_type=?,order_num=?,drafts_id=? where id=?", item.getContent(), item.getUrl(), item.getAttachmentId(), item.getType(), item.getOrderNum(), item.getDraftsId(), item.getId());
	}
	
	public static ArrayList<ContentItem> getDraftItemList(Context mContext, String draftId) {
		// Sorting by order_num restores the text and image sequence of the draft.
		return DBHelper.getInstance().getList(mContext, "select * from drafts_item where drafts_id=? order by order_num asc", getMapper(), draftId);
	}
	
	public static boolean deleteByDraftsId(Context mContext, String draftId) {
		return DBHelper.getInstance().delete(mContext, "delete from drafts_item where drafts_id=?", draftId);
	}

	/**
	 * Inserts inside one transaction and returns the number of rows inserted. A null or empty list
	 * returns 0 without opening the database, and an empty draftsId inserts nothing and returns 0.
	 */
	public static int insertBatch(Context mContext, ArrayList<ContentItem> items, String draftsId) {
		int insertRow = 0;
		int len = items == null ? 0 : items.size();
		if (len != 0) {
			String sql = "INSERT INTO drafts_item(id, drafts_id,content_type,content,attach_id,url,order_num) VALUES (?, ?, ?, ?, ?, ?, ?)";
			SQLiteDatabase sqLiteDatabase = DBHelper.getInstance().getWritableDatabase(mContext);
			sqLiteDatabase.beginTransaction();
			SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(sql);
			try {
				for (int i=0;i<len;i++) {
					ContentItem item = items.get(i);
					// The check is per item, but draftsId never changes inside the loop, so either
					// every item is inserted or none is.
					if (!TextUtils.isEmpty(draftsId)) {
						item.setDraftsId(draftsId);
						String id = item.getId();
						// 没有ID的条目生成新的UUID
						if (TextUtils.isEmpty(id)) {
							id = UUID.randomUUID().toString();
							item.setId(id);
						}

						// bindString rejects null, so id and draftsId must be non-empty here, and
						// the optional text fields below are turned into empty strings.
						sqLiteStatement.bindString(1, id);
						sqLiteStatement.bindString(2, draftsId);
						sqLiteStatement.bindLong(3, item.getType());
						sqLiteStatement.bindString(4, TextUtils.isEmpty(item.getContent()) ? "" : item.getContent());
						sqLiteStatement.bindString(5, TextUtils.isEmpty(item.getAttachmentId()) ? "" : item.getAttachmentId());
						sqLiteStatement.bindString(6, TextUtils.isEmpty(item.getUrl()) ? "" : item.getUrl());
						// The list index, not getOrderNum(), becomes order_num; for example, three
						// items are stored as 0, 1 and 2 whatever their fields held.
						sqLiteStatement.bindLong(7, i);
						sqLiteStatement.execute();
						// Clearing the bindings lets the one compiled statement be reused for the
						// next item.
						sqLiteStatement.clearBindings();
						insertRow++;
					}
				}
				// Reached only if every execute succeeded; endTransaction then commits the batch.
				sqLiteDatabase.setTransactionSuccessful();
			} finally {
				// A failed insert rolls the whole batch back; the statement and the database are
				// released either way.
				sqLiteStatement.close();
				sqLiteDatabase.endTransaction();
				DBHelper.getInstance().closeDB(sqLiteDatabase);
			}
		}
		return insertRow;
	}
	
	/**
	 * Deletes every row for the draft's id and then inserts the new list; the delete and the
	 * insert run as separate operations.
	 */
	public static void updateDraftItems(Context mContext, Draft draft, ArrayList<ContentItem> items) {
		ContentItem.deleteByDraftsId(mContext, draft.getId());
		// Items that already have ids keep them, so a reloaded item goes back in under the same
		// key after the delete.
		ContentItem.insertBatch(mContext, items, draft.getId());
	}
}
