/*
 * Holds a post draft, with static methods that store drafts in the drafts table through DBHelper's
 * singleton. insert sets a new UUID id and the update time on the object before writing, and
 * update refreshes the time. The object passed in therefore carries the stored id and time
 * afterwards. getMapper turns each row back into a Draft for the queries. The draft's content
 * items live in another table keyed by this id.
 */
package com.obdatia.cdfaner.vo;

import android.content.Context;
import android.database.Cursor;

import com.obdatia.cdfaner.db.DBHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 发帖草稿，内容条目保存在 drafts_item（见 ContentItem），以 id 关联。
 */
public class Draft implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	/** 正文摘要，最多512字 */
	private String desc;
	private String fid;
	private String typeid;
	private String sortid;
	/**
	 * Stored in image_num; nothing here derives it from the content items.
	 */
	private int imageNum;
	/** 1未发送，2发送中，3也不可编辑，4发送失败 */
	private int sendState = 1;
	/** 最后修改时间，毫秒 */
	private long updatetime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getTypeid() {
		return typeid;
	}

	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	public String getSortid() {
		return sortid;
	}

	public void setSortid(String sortid) {
		this.sortid = sortid;
	}

	public int getImageNum() {
		return imageNum;
	}

	public void setImageNum(int imageNum) {
		this.imageNum = imageNum;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public long getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(long updatetime) {
		this.updatetime = updatetime;
	}

	@Override
	public String toString() {
		// Lists every field, for logging.
		return "Draft [id=" + id + ", title=" + title + ", desc=" + desc
				+ ", fid=" + fid + ", typeid=" + typeid + ", sortid=" + sortid
				+ ", imageNum=" + imageNum + ", sendState=" + sendState
				+ ", updatetime=" + updatetime + "]";
	}

	/**
	 * Maps a drafts row to a draft. The column names must match the drafts table.
	 */
	public static DBHelper.Mapper<Draft> getMapper() {
		// A new mapper on each call; columns are looked up by name for every row.
		return new DBHelper.Mapper<Draft>() {

			@Override
			public Draft map(Cursor cursor) {
				Draft draft = new Draft();
				draft.setId(cursor.getString(cursor.getColumnIndex("id")));
				draft.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				// The desc field lives in the description column.
				draft.setDesc(cursor.getString(cursor.getColumnIndex("description")));
				draft.setFid(cursor.getString(cursor.getColumnIndex("fid")));
				draft.setTypeid(cursor.getString(cursor.getColumnIndex("typeid")));
				draft.setSortid(cursor.getString(cursor.getColumnIndex("sortid")));
				draft.setImageNum(cursor.getInt(cursor.getColumnIndex("image_num")));
				// The stored state replaces the default of 1 that new drafts get.
				draft.setSendState(cursor.getInt(cursor.getColumnIndex("send_state")));
				draft.setUpdatetime(cursor.getLong(cursor.getColumnIndex("updatetime")));
				return draft;
			}
		};
	}

	/**
	 * 保存新草稿：生成新的 UUID 写回 draft（随后 ContentItem 以它保存条目），更新时间取当前时间。
	 * 返回新 id，写入失败返回 null。
	 */
	public static String insert(Context mContext, Draft draft) {
		// Any id already on the draft is replaced, so insert always adds a new row rather than
		// updating one.
		String id = UUID.randomUUID().toString();
		draft.setId(id);
		draft.setUpdatetime(System.currentTimeMillis());
		// Values bind in column order: id, title, description, fid, typeid, sortid, image_num,
		// send_state, updatetime.
		boolean ok = DBHelper.getInstance().insert(mContext, "insert into drafts(id,title,description,fid,typeid,sortid,image_num,send_state,updatetime) values (?,?,?,?,?,?,?,?,?)",
				id, draft.getTitle(), draft.getDesc(), draft.getFid(), draft.getTypeid(), draft.getSortid(), draft.getImageNum(), draft.getSendState(), draft.getUpdatetime());
		// On failure the object still keeps the new id and time, though no row was written.
		return ok ? id : null;
	}

	/**
	 * 保存草稿的全部字段，并刷新更新时间。
	 */
	public static boolean update(Context mContext, Draft draft) {
		// The time changes on the object even if no row matches the id.
		draft.setUpdatetime(System.currentTimeMillis());
		// id is bound last because it fills the where clause.
		return DBHelper.getInstance().update(mContext, "update drafts set title=?,description=?,fid=?,typeid=?,sortid=?,image_num=?,send_state=?,updatetime=? where id=?",
				draft.getTitle(), draft.getDesc(), draft.getFid(), draft.getTypeid(), draft.getSortid(), draft.getImageNum(), draft.getSendState(), draft.getUpdatetime(), draft.getId());
	}

	/**
	 * 只删除草稿本身，条目由调用方用 ContentItem.deleteByDraftsId 删除。
	 */
	public static boolean delete(Context mContext, String id) {
		return DBHelper.getInstance().delete(mContext, "delete from drafts where id=?", id);
	}

	/**
	 * 全部草稿，最近修改的在前。
	 */
	public static ArrayList<Draft> getDrafts(Context mContext) {
		// Sorted by updatetime, which insert and update set to the current time.
		return DBHelper.getInstance().getList(mContext, "select * from drafts order by updatetime desc", getMapper());
	}

	/**
	 * 等待发送（发送中状态）的草稿，先保存的先发。
	 */
	public static ArrayList<Draft> getNeedSendDrafts(Context mContext) {
		// The state is bound as the string "2"; oldest first, so drafts are sent in the order they
		// were saved.
		return DBHelper.getInstance().getList(mContext, "select * from drafts where send_state=? order by updatetime asc", getMapper(), "2");
	}

	/**
	 * Counts drafts in every state; the count is aliased num so the mapper can find the column.
	 */
	public static int getDraftsCount(Context mContext) {
		Integer count = DBHelper.getInstance().findOne(mContext, "select count(*) as num from drafts", new DBHelper.Mapper<Integer>() {

			@Override
			public Integer map(Cursor cursor) {
				return cursor.getInt(cursor.getColumnIndex("num"));
			}
		});
		// A missing result row counts as 0.
		return count == null ? 0 : count;
	}
}
