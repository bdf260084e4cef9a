/*
 * Absolute endpoint addresses for the forum's server, each built by appending a path to DOMAIN.
 * Most go through the mobile API with version 3 and a module name, while login, logout, avatar and
 * thumbnail addresses use other server scripts. Every value already carries a query string, so any
 * extra parameter a caller adds must begin with an ampersand rather than a question mark.
 */
package com.obdatia.cdfaner.constants;

public class URLs {
	/**
	 * Ends with a slash because every path below is appended without a leading one; changing this
	 * base must keep that trailing slash or all addresses break.
	 */
	public static final String DOMAIN = "https://forum.example/";
	//帖子详情
	public static final String THREAD_DETAIL = DOMAIN + "api/mobile/?version=3&module=viewthread";
    //广场首页
	public static final String SQUARE_INDEX = DOMAIN + "api/mobile/?version=3&module=topicnew";
	
	/**
	 * Holds exactly the same string as THREAD_DETAIL, so either constant reaches the same module.
	 */
	public static final String    VIEW_THREAD = DOMAIN + "api/mobile/?version=3&module=viewthread";
	/**
	 * The checkpost submodule and topicsubmit flag are part of the address itself, so a poster
	 * only supplies the form fields.
	 */
	public static final String    NEW_THREAD = DOMAIN + "api/mobile/?version=3&module=newthread&submodule=checkpost&topicsubmit=yes";
	/**
	 * Like NEW_THREAD it carries its submit flags and a handlekey in the address, leaving only the
	 * reply body to the caller.
	 */
	public static final String    FAST_REPLY = DOMAIN + "api/mobile/?version=3&module=sendreply&submodule=checkpost&replysubmit=yes&handlekey=fastpost";
	//图片上传
	public static final String    POST_IMAGE = DOMAIN + "api/mobile/?version=3&module=forumupload&type=image&simple=1";
	public static final String    GET_POST_PAGE = DOMAIN + "api/mobile/?version=3&module=getpostfloor";
	public static final String    SEARCH = DOMAIN + "api/mobile/?version=3&module=search";
	public static final String    SEARCH_RESULT = DOMAIN + "api/mobile/?version=3&module=searchresult";
	public static final String    GET_BOARD = DOMAIN + "api/mobile/?version=3&module=getboard";
	
	
	public static final String    MY_TOPIC = DOMAIN + "api/mobile/?version=3&module=mytopic";
	public static final String    MY_LIKE = DOMAIN + "api/mobile/?version=3&module=mylike";
	public static final String    MY_NOTICE = DOMAIN + "api/mobile/?version=3&module=mynotice";
	public static final String    MY_PM = DOMAIN + "api/mobile/?version=3&module=mypm";
	/**
	 * Same module as MY_PM plus subop=view, which selects the conversation with a single user
	 * instead of the message list.
	 */
	public static final String    MY_PM_USER_TO_USER = DOMAIN + "api/mobile/?version=3&module=mypm&subop=view";
	
	
	public static final String    MY_FRIENDS = DOMAIN + "api/mobile/?version=3&module=friend";
	public static final String    MY_FOLLOWING = DOMAIN + "api/mobile/?version=3&module=myfollowing";
	public static final String    MY_FOLLOWER = DOMAIN + "api/mobile/?version=3&module=myfollower";
	public static final String    MSG_AT_MY = DOMAIN + "api/mobile/?version=3&module=myat";
	public static final String    MSG_COMMENT_MY = DOMAIN + "api/mobile/?version=3&module=mypost";
	public static final String    MSG_NOTICE = DOMAIN + "api/mobile/?version=3&module=myother";
	/**
	 * Same string as MY_PM; the two names reach one module.
	 */
	public static final String    MSG_PRIVATE_MY = DOMAIN + "api/mobile/?version=3&module=mypm";
	
	public static final String    MY_FOLLOW = DOMAIN + "api/mobile/?version=3&module=myfollow";
	public static final String    PERSONAL_PAGE = DOMAIN + "api/mobile/?version=3&module=user";
	public static final String    USERINFO = DOMAIN + "api/mobile/?version=3&module=userinfo";
	
	public static final String    MY_HOME = DOMAIN + "api/mobile/?version=3&module=home";
	
	/**
	 * The login flags are fixed in the query string, so only the credentials need to be posted.
	 */
	public static final String    LOGIN_URL = DOMAIN + "api/mobile/?version=3&module=login&loginsubmit=yes&loginfield=auto&submodule=checkpost&lssubmit=yes";
	/**
	 * Unlike the other API addresses it names index.php explicitly and adds a mod parameter
	 * alongside its own register module.
	 */
	public static final String    REGISTER_URL =  DOMAIN + "api/mobile/index.php?version=3&module=hxregister&mod=register";//注册
	/**
	 * These third-party login addresses sit outside the mobile API path and point at separate
	 * server scripts.
	 */
	public static final String    SINA_LOGIN = DOMAIN + "xwb.php?m=xwbAuth.login";
	public static final String    WB_LOGIN = DOMAIN + "sso/wb/callback2.php";
	public static final String    QQ_LOGIN = DOMAIN + "sso/qq/callback2.php";
	
	public static final String    INDEX_AD = DOMAIN + "api/mobile/?version=3&module=indexad";
	public static final String    ADD_FOLLOW = DOMAIN + "api/mobile/?version=3&module=addfollow";
	public static final String    DEL_FOLLOW = DOMAIN + "api/mobile/?version=3&module=delfollow";
	public static final String    FOLLOWING = DOMAIN + "api/mobile/?version=3&module=following";
	public static final String    LIKE = DOMAIN + "api/mobile/?version=3&module=like";
	
	/**
	 * Uses the connect script with a mobile oauth style instead of the mobile API.
	 */
	public static final String    TENCENT_LOGIN = DOMAIN + "connect.php?mod=login&op=init&referer=Mobile_iOS&statfrom=login&oauth_style=mobile";
	public static final String    PLAZA_INDEX = DOMAIN + "api/mobile/?version=3&module=plaza";
	/**
	 * Logout goes through the member script rather than the mobile API.
	 */
	public static final String    LOGOUT_URL = DOMAIN + "member.php?mod=logging&action=logout";
	
	public static final String    SEND_PM = DOMAIN + "api/mobile/?version=3&module=sendpm&handlekey=pmsend&pmsubmit=true";
	
	/**
	 * Targets the user-center server script with inajax set, not the mobile API;
	 * GET_USER_AVATAR_PARAM is a separate mobile module.
	 */
	public static final String    ALTER_USER_AVATAR = DOMAIN+"uc_server/index.php?m=user&inajax=1&a=rectavatarcd&avatartype=virtual";
	public static final String    GET_USER_AVATAR_PARAM = DOMAIN + "api/mobile/?version=3&module=setavatar";
	/**
	 * Fixed thumbnail options are already in the query, so the image source and size must be
	 * appended with ampersands.
	 */
	public static final String    THUMB_URL = DOMAIN + "thumb/thumb.php?zc=1&q=80";
	public static final String    JOIN_ACTIVITY = DOMAIN + "api/mobile/?version=3&module=activityjoin";
}
