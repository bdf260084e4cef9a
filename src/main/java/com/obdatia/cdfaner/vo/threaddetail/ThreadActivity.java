/*
 * Holds one activity thread's details as plain serializable fields, each with a getter and a
 * setter, plus a toString that prints every field. Nothing is computed or checked here. Times such
 * as begin, expiration and starttimefrom stay as the strings given, and beginTime is a separate
 * long with no conversion between them. The thread-detail parser in this document sets eleven of
 * the fields from the activity JSON. The rest keep their defaults, null or 0, unless a setter is
 * called.
 */
package com.obdatia.cdfaner.vo.threaddetail;

import java.io.Serializable;

/**
 * 活动帖 vo
 *
 */
public class ThreadActivity implements Serializable{
	
	/**
	 * Fixed at 1, so Java serialization uses this value instead of one derived from the class's
	 * fields and methods.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * class  // 帖子类型
	 * */
	private String strClass;
	
	/**
	 * thumb // 活动封面图
	 */
	private String thumb;
	 
	/**
	 * place // 活动地点
	 */
	private String place;
	 
	/**
	 * cost //活动费用
	 */
	private String cost;
	 
	/**
	 * gender = "" // 对哪种性别有限制
	 */
	private String gender;

	 /**
	  * number = 0 // 限制多少人参加
	  */
	private long number;

	 /**
	  * applynumber = 49 // 已经参加的人数
	  */
	private long applynumber;

	 /**
	  * maxMember = 0 // 最多多少个会员
	  */
	private long maxMember;

	 /**
	  * begin = 2014-07-25 19:00 // 开始时间
	  */
	private String begin;

	 /**
	  * starttimefrom = 1406286000
	  */
	private String starttimefrom;

	 /**
	  * starttimeto = ""
	  */
	private String starttimeto;

	 /**
	  * allapplynum = 54 // 总共参与的人数
	  */
	private long allapplynum;

	 /**
	  * expiration = 1406286000 // 活动过期时间
	  */
	private String expiration;

	 /**
	  * aboutmembers = 0
	  */
	private int aboutmembers;

	 /**
	  * credit = ""
	  */
	private String credit;

	 /**
	  * isbegin = 1
	  *1 为初始化  0 为结束活动
	  */
	private int isbegin;

	 /**
	  * tid // 帖子id
	  */
	private long tid;

	 /**
	  * uid // 用户id
	  */
	private long uid;

	 /**
	  * width // 图片宽
	  */
	private long width;

	 /**
	  * attachurl // 附件地址
	  */
	private String attachurl;

	 /**
	  * tuijian // merchantid && threadid
	  */
	private String tuijian;

	 /**
	  * beginTime = "1406286000"
	  */
	private long beginTime;
	
	/**
	 * 活动性质
	 * 0--免费 1--收费
	 */
	private String aXingzhi;
	
	/**
	 * 活动形式
	 * 1--报名链接
	 * 2--互动 
	 */
	private String aXingshi;
	
	/**
	 * reportExpiration = 1406268000 // 报名截止时间
	 */
	private String reportExpiration;

	/**
	 * Both activity codes, aXingshi and aXingzhi, are kept as raw strings and never validated, so
	 * any value set comes back unchanged.
	 */
	public String getaXingshi() {
		return aXingshi;
	}

	public void setaXingshi(String aXingshi) {
		this.aXingshi = aXingshi;
	}



	public String getaXingzhi() {
		return aXingzhi;
	}



	public void setaXingzhi(String aXingzhi) {
		this.aXingzhi = aXingzhi;
	}



	public int getAboutmembers() {
		return aboutmembers;
	}



	public void setAboutmembers(int aboutmembers) {
		this.aboutmembers = aboutmembers;
	}



	/**
	 * The aid field is declared near the end of the class, after most accessors; Java lets methods
	 * use a field declared later in the class body.
	 */
	public long getAid() {
		return aid;
	}



	public void setAid(long aid) {
		this.aid = aid;
	}



	public long getAllapplynum() {
		return allapplynum;
	}



	public void setAllapplynum(long allapplynum) {
		this.allapplynum = allapplynum;
	}



	/**
	 * applied is a long, and the thread-detail parser fills it with getLong, so a numeric string
	 * in the JSON is accepted too.
	 */
	public long getApplied() {
		return applied;
	}



	public void setApplied(long applied) {
		this.applied = applied;
	}



	public long getApplynumber() {
		return applynumber;
	}



	public void setApplynumber(long applynumber) {
		this.applynumber = applynumber;
	}



	public String getAttachurl() {
		return attachurl;
	}



	public void setAttachurl(String attachurl) {
		this.attachurl = attachurl;
	}



	public String getBegin() {
		return begin;
	}



	public void setBegin(String begin) {
		this.begin = begin;
	}



	/**
	 * beginTime is never derived from begin or starttimefrom here; it holds only what setBeginTime
	 * last stored, and 0 by default.
	 */
	public long getBeginTime() {
		return beginTime;
	}



	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}



	public String getStrClass() {
		return strClass;
	}



	public void setStrClass(String strClass) {
		this.strClass = strClass;
	}



	public String getCost() {
		return cost;
	}



	public void setCost(String cost) {
		this.cost = cost;
	}



	public String getCredit() {
		return credit;
	}



	public void setCredit(String credit) {
		this.credit = credit;
	}



	public String getExpiration() {
		return expiration;
	}



	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}



	public String getGender() {
		return gender;
	}



	public void setGender(String gender) {
		this.gender = gender;
	}



	/**
	 * isbegin is stored as given; the class does not tie it to activityclose or to any time field.
	 */
	public int getIsbegin() {
		return isbegin;
	}



	public void setIsbegin(int isbegin) {
		this.isbegin = isbegin;
	}



	public long getMaxMember() {
		return maxMember;
	}



	public void setMaxMember(long maxMember) {
		this.maxMember = maxMember;
	}



	/**
	 * number is a long, but the thread-detail parser reads it through getInt, so from there it
	 * only ever receives int-range values.
	 */
	public long getNumber() {
		return number;
	}



	public void setNumber(long number) {
		this.number = number;
	}



	public String getPlace() {
		return place;
	}



	public void setPlace(String place) {
		this.place = place;
	}



	/**
	 * reportExpiration, like expiration, is kept as the string received; this class never compares
	 * it with the current time.
	 */
	public String getReportExpiration() {
		return reportExpiration;
	}



	public void setReportExpiration(String reportExpiration) {
		this.reportExpiration = reportExpiration;
	}



	public String getStarttimefrom() {
		return starttimefrom;
	}



	public void setStarttimefrom(String starttimefrom) {
		this.starttimefrom = starttimefrom;
	}



	public String getStarttimeto() {
		return starttimeto;
	}



	public void setStarttimeto(String starttimeto) {
		this.starttimeto = starttimeto;
	}



	public String getThumb() {
		return thumb;
	}



	public void setThumb(String thumb) {
		this.thumb = thumb;
	}



	public long getTid() {
		return tid;
	}



	public void setTid(long tid) {
		this.tid = tid;
	}



	public String getTuijian() {
		return tuijian;
	}



	public void setTuijian(String tuijian) {
		this.tuijian = tuijian;
	}



	public long getUid() {
		return uid;
	}



	public void setUid(long uid) {
		this.uid = uid;
	}



	public long getWidth() {
		return width;
	}



	public void setWidth(long width) {
		this.width = width;
	}



	/**
	 * applied = 0
	 */
	private long applied; 
	
	/**
	 * aid // activity id
	 */
	private long aid;
	
	/**
	 * Concatenates every field as name=value in a fixed order; null strings print as null and
	 * unset numbers as 0.
	 */
	@Override
	public String toString() {
		return "ThreadActivity [aXingshi=" + aXingshi + ", aXingzhi="
				+ aXingzhi + ", aboutmembers=" + aboutmembers + ", aid=" + aid
				+ ", allapplynum=" + allapplynum + ", applied=" + applied
				+ ", applynumber=" + applynumber + ", attachurl=" + attachurl
				+ ", begin=" + begin + ", beginTime=" + beginTime
				+ ", strClass=" + strClass + ", cost=" + cost + ", credit="
				+ credit + ", expiration=" + expiration + ", gender=" + gender
				+ ", isbegin=" + isbegin + ", maxMember=" + maxMember
				+ ", number=" + number + ", place=" + place
				+ ", reportExpiration=" + reportExpiration
				+ ", starttimefrom=" + starttimefrom + ", starttimeto="
				+ starttimeto + ", thumb=" + thumb + ", tid=" + tid
				+ ", tuijian=" + tuijian + ", uid=" + uid + ", width=" + width + ", activityclose=" + activityclose + "]";
	}

	/**
	 * activityclose = 0
	 */
	private int activityclose; 

	/**
	 * activityclose is an int read with getInt by the thread-detail parser; when the key is absent
	 * it keeps its default of 0.
	 */
	public int getActivityclose() {
		return activityclose;
	}

	public void setActivityclose(int activityclose) {
		this.activityclose = activityclose;
	}
	
	

}
