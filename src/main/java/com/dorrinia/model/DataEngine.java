/*
 * Holds the program's static data: lists of comparison entries keyed by sex, the sharing text, and
 * the current session's Data. getChallengers fills the map on first use through init and returns
 * the list chosen by currentData.sex, so sex should be set before it is called. currentData is one
 * shared mutable object, and Util.init replaces it with a new instance.
 */
package com.dorrinia.model;

import android.graphics.Bitmap;

import com.dorrinia.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataEngine {
	/**
	 * Keys are Sex enum names; only "boy" and "gril" are ever stored. The lists are returned
	 * directly, so a caller that changes one changes the stored data until init runs again.
	 */
	private static Map<String, List<Challenger>> challengersMap = new HashMap<String, List<Challenger>>();
	/**
	 * 分享微博时的正文内容模板.
	 */
	public static String contentTemplate = "#肌肤年龄测试#\n 告诉我，原来我的肌肤年龄是${1}岁！\n${2}！~\n" +
							"如果要变得更美，我需要的整形项目是“${3}”！\n姐妹们，你们也来测试一下吧！\n";	
	/**
	 * 分享微博时的实际发送正文内容.
	 */
	public static String content ="";
	/**
	 * Shared by every screen; readers that kept the old reference after Util.init still see the
	 * previous session's values.
	 */
	public static Data currentData = new Data();
	public static boolean relogin = false;
	
	/**
	 * Clears the map first, so repeated calls replace the lists instead of appending. Entries keep
	 * insertion order, which is not strictly by age (for example 27, 26, 27 near the end of the
	 * second list).
	 */
	public static void init(){
		challengersMap.clear();
		List<Challenger> list = new ArrayList<Challenger>();
		list.add( new Challenger(R.drawable.a3_h_b1,31,"淡斑","天上有地下无的大型男"));
		list.add( new Challenger(R.drawable.a3_h_b2,25,"美白针","皮肤看得过去"));
		list.add( new Challenger(R.drawable.a3_h_b3,35,"紧肤","有痕迹的前型男'"));
		challengersMap.put(Constants.Sex.boy.toString(), list);
		
		list = new ArrayList<Challenger>();
		list.add(  new Challenger(R.drawable.a3_h_g1,13,"美白针","皮肤返老还童的代表"));
		list.add( new Challenger(R.drawable.a3_h_g2,16,"祛斑"," 甜美性感型肌肤的代表"));
		list.add( new Challenger(R.drawable.a3_h_g3,17,"瘦脸针","青春肌龄的代表"));
		list.add( new Challenger(R.drawable.a3_h_g4,18,"瘦脸针","超好皮肤的小脸美人"));
		list.add( new Challenger(R.drawable.a3_h_g5,18,"美白针","皮肤逆生长的代表"));
		list.add( new Challenger(R.drawable.a3_h_g6,19,"美白针","皮肤自然美的代表"));
		list.add( new Challenger(R.drawable.a3_h_g7,20,"美白针","皮肤不用PS的代表"));
		list.add( new Challenger(R.drawable.a3_h_g8,20,"祛斑","水嘟嘟的红唇美人"));
		list.add( new Challenger(R.drawable.a3_h_g9,21,"瘦脸针","宅男杀手的代表"));
		list.add( new Challenger(R.drawable.a3_h_g10,22,"去痣","正牌时尚教主"));
		list.add( new Challenger(R.drawable.a3_h_g11,22,"祛斑","皮肤极具亲和力的代表"));
		list.add( new Challenger(R.drawable.a3_h_g12,23,"美白祛斑","遭美女羡慕嫉妒恨"));
		list.add( new Challenger(R.drawable.a3_h_g13,23,"美白针","皮肤超自信的代表"));
		list.add( new Challenger(R.drawable.a3_h_g14,24,"祛斑","万人追的Black Widow"));
		list.add( new Challenger(R.drawable.a3_h_g15,25,"瘦脸针","健康又性感的美人"));
		list.add( new Challenger(R.drawable.a3_h_g16,27,"美白针","时尚亲切的容貌"));
		list.add( new Challenger(R.drawable.a3_h_g17,27,"瘦脸针","十足的活力美人"));
		list.add( new Challenger(R.drawable.a3_h_g18,26,"祛斑","不可抵挡的时尚魅力"));
		list.add( new Challenger(R.drawable.a3_h_g19,27,"美白针","皮肤善交际的代表"));
		list.add( new Challenger(R.drawable.a3_h_g20,28,"祛斑","华丽芭比的代表"));
		list.add( new Challenger(R.drawable.a3_h_g21,31,"去皱","水果甜姐儿"));
		list.add( new Challenger(R.drawable.a3_h_g22,30,"美白针","皮肤勾魂的代表"));
		list.add( new Challenger(R.drawable.a3_h_g23,30,"嫩肤","花瓣一样的最佳状态"));
		list.add( new Challenger(R.drawable.a3_h_g24,35,"祛斑","皮肤会说话的代表"));
		list.add( new Challenger(R.drawable.a3_h_g25,35,"祛斑美白","稍不留心就会走下神坛"));
		list.add( new Challenger(R.drawable.a3_h_g26,60,"祛斑美白","让Hattie都羞愧"));
		list.add( new Challenger(R.drawable.a3_h_g27,24,"美白针","皮肤派纯爷们儿的代表"));
		
		challengersMap.put(Constants.Sex.gril.toString(), list);
	}
	
	public static List<Challenger> getChallengers(){
		// The map is created at declaration, so in practice only the empty check matters; it
		// triggers the lazy fill on the first call.
		if(challengersMap==null || challengersMap.size()==0)
			init();
		
		// Any sex other than boy, including null, both, MAN or WOMEN, gets the 27-entry "gril"
		// list; boy gets the 3-entry list.
		return currentData.sex==Constants.Sex.boy?challengersMap.get(Constants.Sex.boy.toString()):challengersMap.get(Constants.Sex.gril.toString());
	}
	
	
	public static class Data {
		/**
		 * Starts at -1; the other fields start at 0 or null until assigned.
		 */
		public int age = -1;
		public int result;
		public Constants.Sex sex;
		public String weiboAccount;
		public Bitmap photo;
		public Constants.FaceType faceType;
		public String weiboUserId;
		public String weiboUserName;
		public String access_token;
		public String access_secret;
	}

}
