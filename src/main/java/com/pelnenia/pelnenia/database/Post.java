/*
 * Builds feed post objects from a JSON array of post records and merges feed pages by date.
 * parsePosts reads the fields of each record, and when a record has a video title it switches the
 * post into video mode, replacing the title, images, site name and author with the video values.
 * mergePosts combines two lists, orders them newest first with PostDateComparator, and can trim
 * the result to the date range both lists cover. The instance methods then derive display values
 * from the parsed fields: a color with fallbacks, a short relative age, a display name and the
 * best image URL for each size.
 */
package com.pelnenia.pelnenia.database;

import android.graphics.Color;
import android.webkit.URLUtil;

import com.quavonix.helpers.DateUtils;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.helpers.JsonUtils;
import com.pelnenia.raptorsrapture.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Post implements Serializable
{
	public int      blogId = 0;
	public int      postId = 0;
	public int      commentCount = 0;
	public String   postKey;
	public String   vertical;
	public String   division;
	public String   topic;
	public String   localMarket;
	public String   postTitle;
	public String   postAuthor;
	public String   postExcerpt;
	public String   permalink;
	public String   webViewPermalink;
	/**
	 * Color strings are kept as received, with or without a leading "#", and are parsed only when
	 * getPostColor, getDarkColor or getLightColor read them.
	 */
	private String  lightColor;
	private String  darkColor;
	/**
	 * Any nonzero value makes getPostColor try the light color before the dark one.
	 */
	public int      colorSwap = 0;
	public Date     postDate;
	public String   siteName;
	public String   siteUrl;
	public String   postKeyRaw;
	public String   guid;
	public String   videoGuid;				// For video posts
	public String   postSource;
	public String   postFormat;
	public boolean  isVideo = false;
	public String   policyKey;
	public String   accountId;
	public String   siteId;


	/**
	 * Holds the value read from the JSON key the caller passed to parsePosts, and takes first
	 * place in getDisplayName.
	 */
	private String  customName;
	private String  image;
	private String  imageLarge;
	private String  imageMedium;
	private String  imageSmall;

	public static class PostDateComparator implements Comparator<Post> {
		public int compare(Post first, Post second) {
			return compareDates(first, second);
		}

		/**
		 * Example: if p1 has no date and p2 has one, the result is 1 - 0 = 1, so p1 sorts after
		 * p2. If both dates are missing the result is 0.
		 */
		public int compareDates(Post p1, Post p2) {
			// Newest first; arguments are swapped. Posts without a parsed date go last.
			if (p1.postDate == null || p2.postDate == null)
				return (p1.postDate == null ? 1 : 0) - (p2.postDate == null ? 1 : 0);
			return p2.postDate.compareTo(p1.postDate);
		}
	}

	public static List<Post> parsePosts(JsonArray aryPosts, String customName)
	{
		// No time zone is set, so the "post_date_utc" text is read in the device's default zone.
		// getTimeAgo relies on this when it works out the age.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		List<Post> posts = new ArrayList<Post>();

		for (int i=0; i<aryPosts.size(); i++) {
			JsonElement objPost = aryPosts.get(i);

			// Elements that are not JSON objects are skipped, so the result can be shorter than
			// the input array.
			if (objPost.isJsonObject()) {
				JsonObject objPostItem = objPost.getAsJsonObject();

				Post post = new Post();
				post.blogId         = JsonUtils.getInt(objPostItem,      "blog_id");
				post.postId         = JsonUtils.getInt(objPostItem,      "post_id");
				post.commentCount   = JsonUtils.getInt(objPostItem,      "comment_count");
				post.permalink      = JsonUtils.getString(objPostItem,   "permalink");
				post.image          = JsonUtils.getString(objPostItem,   "post_image");
				post.imageLarge     = JsonUtils.getString(objPostItem,   "post_image_large");
				post.imageMedium    = JsonUtils.getString(objPostItem,   "post_image_med");
				post.imageSmall     = JsonUtils.getString(objPostItem,   "post_image_mid");
				post.postKey        = JsonUtils.getString(objPostItem,   "post_key");
				post.webViewPermalink = JsonUtils.getString(objPostItem, "web_view_permalink");
				post.postAuthor     = JsonUtils.getString(objPostItem,   "post_author_name");
				if (customName != null) {
					// customName is a JSON key name chosen by the caller, not a value, so each
					// post can take its display name from a different field.
					post.customName = JsonUtils.getString(objPostItem,   customName);
				}

				// Catch encoded html in title and siteName
				post.postTitle      = JsonUtils.getHtmlString(objPostItem, "post_title");
				post.siteName       = JsonUtils.getHtmlString(objPostItem, "site_name");
				post.postExcerpt    = JsonUtils.getHtmlString(objPostItem, "post_excerpt");

				post.darkColor      = JsonUtils.getString(objPostItem,   "darker_color");
				post.lightColor     = JsonUtils.getString(objPostItem,   "lighter_color");
				post.colorSwap      = JsonUtils.getInt(objPostItem,      "uix_color_swap");

				String postDateString = JsonUtils.getString(objPostItem, "post_date_utc");
				if (postDateString != null) {
					try {
						// On a ParseException postDate stays null. The comparator then sorts the
						// post last, and getTimeAgo returns an empty string.
						post.postDate = dateFormat.parse(postDateString);
					}
					catch (ParseException e) {}
				}

				String videoTitle = JsonUtils.getHtmlString(objPostItem, "video_title");
				// The presence of "video_title" is the only test for a video post. When it is
				// present, the fields below overwrite the article values that were read above.
				if (videoTitle == null) {
					post.isVideo = false;
				}
				else {
					post.isVideo = true;
					post.postTitle = videoTitle;

					// Every video field is HTML-decoded, including IDs and thumbnail URLs. The
					// videoGuid value is read from the same "guid" key that guid reads further
					// down.
					post.accountId      = JsonUtils.getHtmlString(objPostItem, "account_id");
					post.videoGuid      = JsonUtils.getHtmlString(objPostItem, "guid");
					post.image          = JsonUtils.getHtmlString(objPostItem, "video_thumbnail");
					post.imageLarge     = JsonUtils.getHtmlString(objPostItem, "video_thumbnail_large");
					post.imageMedium    = JsonUtils.getHtmlString(objPostItem, "video_thumbnail_med");
					post.imageSmall     = JsonUtils.getHtmlString(objPostItem, "video_thumbnail_mid");
					post.policyKey      = JsonUtils.getHtmlString(objPostItem, "policy_key");

					// Video label stands in place of site name and if it exists, it takes precedence over existing site_name
					String label = JsonUtils.getHtmlString(objPostItem, "label");
					if (label != null) {
						post.siteName   = label;
					}

					String videoAuthor = JsonUtils.getString(objPostItem, "video_author");
					if (videoAuthor != null) {
						post.postAuthor   = videoAuthor;
					}
				}

				// These fields are read after the video branch, so they are set the same way for
				// article posts and for video posts.
				post.siteUrl        = JsonUtils.getString(objPostItem,   "site_url");
				post.vertical       = JsonUtils.getString(objPostItem,   "vertical");
				post.division       = JsonUtils.getString(objPostItem,   "division");
				post.localMarket    = JsonUtils.getString(objPostItem,   "local_market");
				post.topic          = JsonUtils.getString(objPostItem,   "topic");
				post.postKeyRaw     = JsonUtils.getString(objPostItem,   "post_key");    // Raw postKey
				post.siteId         = JsonUtils.getString(objPostItem,   "site_id");
				post.guid           = JsonUtils.getString(objPostItem,   "guid");
				post.postFormat     = JsonUtils.getString(objPostItem,   "post_format");

				posts.add(post);
			}
		}

		return posts;
	}

	/**
	 * Example with determineRange: if A's oldest post is dated 10:00 and B's oldest is 11:00, the
	 * range end is B's 11:00 post. A's older posts after it are cut off, unless that would leave
	 * fewer than minPostCount posts.
	 */
	public static List<Post> mergePosts(List<Post> listA, List<Post> listB, int minPostCount, boolean determineRange)
	{
		// Copies are made so that sorting aryA and aryB never reorders the caller's lists.
		List<Post> aryA = new ArrayList<>(listA);
		List<Post> aryB = new ArrayList<>(listB);

		List<Post> aryNew = new ArrayList<>(aryA);
		aryNew.addAll(aryB);

		Collections.sort(aryNew, new PostDateComparator());

		if (determineRange) {
			Collections.sort(aryA, new PostDateComparator());
			Collections.sort(aryB, new PostDateComparator());

			Post postInRangeA;
			Post postInRangeB;
			Post postInRange = null;

			if (aryA.size() > 0) {
				postInRangeA = aryA.get(aryA.size() - 1);
			}
			else {
				postInRangeA = null;
			}

			if (aryB.size() > 0) {
				postInRangeB = aryB.get(aryB.size() - 1);
				postInRange = postInRangeB;

				// The oldest post of B stays the range end only if it is newer than the oldest post of A
				if (postInRangeA != null) {
					Date dateB = postInRangeB.postDate;
					Date dateA = postInRangeA.postDate;
					// If either date is missing, or B's oldest post is not later than A's, A's
					// oldest post becomes the range end.
					if (dateB == null || dateA == null || !new DateUtils(dateB).isAfter(dateA)) {
						postInRange = postInRangeA;
					}
				}
			}
			else {
				postInRange = postInRangeA;
			}

			if (postInRange != null) {
				// indexOf matches by equals. Post does not override equals, so this finds the same
				// object reference, which aryNew holds because it was built from the same objects.
				int nRange = aryNew.indexOf(postInRange) + 1;
				if (nRange < minPostCount) {
					// If the min number of posts needed hasn't been met, return what was found
				}
				else {
					// subList returns a view that is backed by aryNew rather than a separate list.
					aryNew = aryNew.subList(0, nRange);
				}
			}
		}

		return aryNew;
	}

	/**
	 * The order of preference is dark, then light, or light, then dark when colorSwap is set. If
	 * neither color parses, the app's R.color.main resource is used.
	 */
	public int getPostColor() {
		Integer color;
		if (colorSwap != 0) {
			color = getLightColor();
			if (color != null)
				return color;
			color = getDarkColor();
			if (color != null)
				return color;
		} else {
			color = getDarkColor();
			if (color != null)
				return color;
			color = getLightColor();
			if (color != null)
				return color;
		}
		return AppDelegate.getAppContext().getResources().getColor(R.color.main);
	}

	public Integer getDarkColor() {
		if (darkColor != null) {
			try {
				if (darkColor.startsWith("#")) {
					return Color.parseColor(darkColor);
				} else {
					// A bare hex value gets a "#" prefix, so "1a2b3c" is parsed as "#1a2b3c".
					// Color.parseColor throws on input it cannot parse, and the catch turns that
					// into null.
					return Color.parseColor("#" + darkColor);
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public Integer getLightColor() {
		if (lightColor != null) {
			try {
				if (lightColor.startsWith("#")) {
					return Color.parseColor(lightColor);
				} else {
					return Color.parseColor("#" + lightColor);
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public String getTimeAgo()
	{
		// Return the number of minutes, hours, days, weeks or years ago the post was created;
		// a post without a parsed date shows none.
		if (postDate == null)
			return "";

		final int MINUTE = 60;

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// parsePosts read the UTC text in the default zone. Formatting the date back in that zone
		// gives the original text again, and parsing that text as UTC gives the actual moment.
		String formattedDatetime = dateFormat.format(postDate);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date now = new Date();
		long minutesBack = 0;
		try {
			Date dateValue = dateFormat.parse(formattedDatetime);
			long diffInMilliseconds = now.getTime() - dateValue.getTime();
			minutesBack = diffInMilliseconds/1000/MINUTE;
		}
		catch (ParseException e) {}

		// Future dates (negative differences) and a parse failure (which leaves minutesBack at 0)
		// both show "1m".
		if (minutesBack <= 1) {
			return "1m";
		}
		else if (minutesBack >= 2 && minutesBack <= 44) {
			return minutesBack + "m";
		}
		else if (minutesBack >= 45 && minutesBack <= 89) {
			return "1h";
		}
		else if (minutesBack >= 90 && minutesBack <= 23*MINUTE+59) {
			// Integer division rounds down, so 100 minutes shows "1h" and 150 minutes shows "2h".
			return minutesBack/MINUTE + "h";
		}
		else if (minutesBack >= 23*MINUTE+60 && minutesBack <= 47*MINUTE+59) {
			return "1d";
		}
		else if (minutesBack >= 47*MINUTE+60 && minutesBack <= 7*24*MINUTE-1) {
			// Example: 3000 minutes is in the range 2880 to 10079, and 3000 / 1440 = 2, so this
			// returns "2d".
			return minutesBack/(24*MINUTE) + "d";
		}
		else if (minutesBack >= 7*24*MINUTE && minutesBack <= 14*24*MINUTE-1) {
			return "1w";
		}
		else if (minutesBack >= 14*24*MINUTE && minutesBack <= 365*24*MINUTE-1) {
			return minutesBack/(7*24*MINUTE) + "w";
		}
		else if (minutesBack >= 365*24*MINUTE && minutesBack <= 2*(365*24*MINUTE)-1) {
			return "1y";
		}
		else {
			return minutesBack/(365*24*MINUTE) + "y";
		}
	}

	/**
	 * Each candidate is used only if it is non-null and non-empty. If none qualifies, the result
	 * is an empty string, never null.
	 */
	public String getDisplayName()
	{
		String result = "";

		if (customName != null && !customName.isEmpty()) {
			result = customName;
		}
		else if (siteName != null && !siteName.isEmpty()) {
			result = siteName;
		}
		else if (postAuthor != null && !postAuthor.isEmpty()) {
			result = postAuthor;
		}

		return result;
	}

	/**
	 * Falls back from the largest size to smaller ones. Each candidate must pass isValidUrl, and
	 * null is returned when none does.
	 */
	public String getLargeImage() {

		if (isValidUrl(imageLarge)) {
			return imageLarge;
		}
		else if (isValidUrl(imageMedium)) {
			return imageMedium;
		}
		else if (isValidUrl(imageSmall)) {
			return imageSmall;
		}
		else if (isValidUrl(image)) {
			return image;
		}
		else {
			return null;
		}
	}

	public String getMediumImage() {

		if (isValidUrl(imageMedium)) {
			return imageMedium;
		}
		else if (isValidUrl(imageSmall)) {
			return imageSmall;
		}
		else if (isValidUrl(image)) {
			return image;
		}
		else {
			return null;
		}
	}

	public String getSmallImage() {

		if (isValidUrl(imageSmall)) {
			return imageSmall;
		}
		else if (isValidUrl(image)) {
			return image;
		}
		else {
			return null;
		}
	}

	public String getImage() {

		if (isValidUrl(image)) {
			return image;
		}
		else {
			return null;
		}
	}

	private boolean isValidUrl(String url) {

		// URLUtil.isValidUrl comes from the Android SDK and checks the URL's scheme prefix. The
		// null and empty checks come first.
		return (url != null && !url.isEmpty() && URLUtil.isValidUrl(url));
	}

	/**
	 * Produces a multi-line debug dump of the main fields. It leaves out the video, guid, site ID
	 * and custom name fields.
	 */
	public String toString()
	{
		String value = "\n" + getClass().getSimpleName() + " (";
		value += "\nblogId = " + this.blogId;
		value += "\npostId = " + this.postId;
		value += "\npostKey = " + this.postKey;
		value += "\ncommentCount = " + this.commentCount;
		value += "\npostDate = " + this.postDate;
		value += "\npostAuthor = " + this.postAuthor;
		value += "\npermalink = " + this.permalink;
		value += "\npostExcerpt = " + this.postExcerpt;
		value += "\npostImage = " + this.image;
		value += "\npostImageLarge = " + this.imageLarge;
		value += "\npostImageMedium = " + this.imageMedium;
		value += "\npostImageSmall = " + this.imageSmall;
		value += "\npostTitle = " + this.postTitle;
		value += "\nsiteName = " + this.siteName;
		value += "\nwebLink = " + this.webViewPermalink;
		value += "\narticleDarkColor = " + this.darkColor;
		value += "\narticleLightColor = " + this.lightColor;
		value += "\ncolorSwap = " + this.colorSwap;
		value += "\nsite = " + this.siteUrl;
		value += "\nsection = " + this.vertical;
		value += "\nsubcategory = " + this.division;
		value += "\nmarket = " + this.localMarket;
		value += "\ntopic = " + this.topic;
		value += "\n)";

		return value;
	}
}
