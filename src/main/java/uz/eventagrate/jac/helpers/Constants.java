/*
 * Holds the string keys and integer codes shared across the app: Parse class and column names,
 * lower-case local keys, share link prefixes and small integer type codes. Every member is a
 * public static final compile-time constant, so the compiler copies each value into the code that
 * uses it, and nothing here holds state. Only the value matters to Parse, so several constants
 * with different names carry the same string.
 */
package uz.eventagrate.jac.helpers;

public class Constants {
	
	public static final String PREFS = "prefs";
	public static final String ID = "id";
	public static final String TITLE = "Title";
	public static final String CITY = "city";
	public static final String PLACE = "place";
	public static final String IMAGE_URL = "image_url";
	public static final String THUMB = "thumb";
	public static final String DESCRIPTION = "Description";
	public static final String DISCOUNT = "Discount";
	public static final String LATLNG = "latlng";
	public static final String ADDRESS = "Address";
	public static final String NAME = "Name";
	/**
	 * objectId and createdAt (further down) are built-in fields of every Parse object, so their
	 * spelling must stay exactly as is.
	 */
	public static final String OBJECT_ID = "objectId";
	public static final String JAC_ID = "JacID";
	public static final String ID_IMAGE = "IDImage";
	public static final String VERIFIED = "Verified";
	public static final String LAST_NAME = "LastName";
	public static final String FIRST_NAME = "FirstName";
	public static final String USER = "user";
	public static final String PICTURE = "Picture";
	public static final String PICTURE_FILE = "File";
	public static final String PICTURE_PLACE_ID = "PlaceOrHotspotID";
	public static final String CATEGORY_TITLE = "category_title";
	public static final String CATEGORY_ID = "category_id";
	/**
	 * Many constants share the string Name (NAME, BRANCH_NAME, CITY_NAME, PLACE_NAME,
	 * HOT_SPOT_NAME, AIRLINE_NAME, CATEGORY_NAME): each names a column in its own class, so the
	 * shared value is not a clash.
	 */
	public static final String BRANCH_NAME = "Name";
	public static final String START_DATE = "StartDate";
	public static final String EXPIRATION_DATE = "ExpirationDate";
	public static final String STATUS = "Status";
	public static final String PHONE = "Phone";
	public static final String BRANCH_PLACE = "place";
	public static final String BRANCH_CATEGORY = "category";
	public static final String LOCATION = "Location";
	public static final String CITY_NAME = "Name";
	public static final String CITY_COUNTRY = "country";
	public static final String PLACE_NAME = "Name";
	public static final String PLACE_CATEGORY = "category";
	public static final String PLACE_INSTAGRAM = "Instagram";
	public static final String PLACE_PHONE = "Phone";
	public static final String PLACE_WEBSITE = "Website";
	public static final String HOT_SPOT_NAME = "Name";
	public static final String BRANCH_TABLE = "Branch";
	public static final String PLACE_TABLE = "Place";
	public static final String NEWS_TABLE = "News";
	public static final String CATEGORY_TABLE = "Category";
	/**
	 * _User is the built-in Parse user class; the leading underscore is part of the name.
	 */
	public static final String USER_TABLE = "_User";
	public static final String FRIEND_REQUESTS_TABLE = "FriendRequestsSent";
	public static final String PICTURE_TABLE = "Picture";
	public static final String CITY_TABLE = "City";
	public static final String CHAT_TABLE = "Chat";
	public static final String UNVERIFIED_USER_TABLE = "UnVerifiedUser";
	public static final String BLOCKED_USER_TABLE = "BlockedUser";
	/**
	 * FULL_LOWER_CAPSE_NAME and FULL_LOWER_CAPS_NAME hold different strings, so they name two
	 * different columns; a value written under one is not read through the other.
	 */
	public static final String FULL_LOWER_CAPSE_NAME = "FullLowerCapseName";
	/**
	 * AIRLINES and AIRLINE both hold Airline, so either one names the same column.
	 */
	public static final String AIRLINES = "Airline";
	public static final String FRIENDS = "Friends";
	public static final String POSITION = "Position";
	public static final String AIRLINE = "Airline";
	public static final String COUNTRY = "Country";
	public static final String AIRLINE_NAME = "Name";
	/**
	 * COUNTRY_ID is a column called Id, separate from the built-in objectId.
	 */
	public static final String COUNTRY_ID = "Id";
	public static final String POSITION_ICON = "Icon";
	public static final String GENDER = "Gender";
	public static final String BIRTH_DATE = "BirthDate";
	public static final String ALLOWED_AIRLINE = "AllowedAirline";
	public static final String ALLOWED_POSITION = "AllowedPosition";
	public static final String CREATED_AT = "createdAt";
	/**
	 * ReviewAdapter reads user, Text, Image, Score and offer, the offer's Title, and the user's
	 * username and ProfilePic through literal strings equal to these constants. Changing a value
	 * here therefore does not change what that adapter reads.
	 */
	public static final String REVIEW_TABLE = "Review";
	public static final String REVIEW_OFFER = "offer";
	public static final String REVIEW_TEXT = "Text";
	public static final String REVIEW_IMAGE = "Image";
	public static final String REVIEW_TITLE = "Title";
	public static final String REVIEW_SCORE = "Score";
	public static final String REVIEW_USER = "user";
	
	public static final String PLACE_PIC1 = "Picture1";
	public static final String PLACE_PIC2 = "Picture2";
	public static final String PLACE_PIC3 = "Picture3";
	public static final String PLACE_PIC4 = "Picture4";
	public static final String PLACE_PICTURES = "Pictures";
	public static final String USERNAME = "username";
	public static final String EMAIL_VERIFIED = "emailVerified";
	/**
	 * offerID and REVIEW_OFFER (offer) are two separate review columns with different spellings.
	 */
	public static final String REVIEW_OFFER_ID = "offerID";
	
	/**
	 * The BADGE_*_ARRAY constants hold values ending in _count, so the constant name and its key
	 * text differ; look these keys up through the constants rather than retyping them.
	 */
	public static final String IS_FIRST_LAUNCH = "is_first_launch";
	public static final String FAVOURITE_DEALS = "favor_deals";
	public static final String FAVOURITE_USERS = "favor_users";
	public static final String IS_LOCATION_ENABLED = "is_location_enabled";
	public static final String LIST_TYPE = "list_type";
	public static final String MAP_TYPE = "map_type";
	public static final String NEED_TO_REFRESH_CHAT = "need_to_refresh_chat";
	public static final String OPEN_CHAT = "open_chat";
	public static final String BADGE_NEWS_ARRAY = "badge_news_count";
	public static final String PLACES_LIST = "places_list";
	public static final String HIDDEN_CHATS = "hidden_chats";
	public static final String BADGE_CHAT_ARRAY = "badge_chat_count";
	public static final String BADGE_REQUEST_ARRAY = "badge_request_count";
	public static final String BADGE_DEAL_COUNT = "badge_deal_count";
	
	public static final String MEMBERSHIP_NUMBER = "MembershipNumber";
	public static final String CARD_EXPIRY_DATE = "CardExpiryDate";
	public static final String PROFILE_PIC = "ProfilePic";
	public static final String HOTSPOT = "Hotspot";

	public static final String CATEGORY_NAME = "Name";

	public static final String FROM_USER = "fromUser";

	public static final String TO_USER = "toUser";

	public static final String TEXT = "text";

	public static final String DELETED_BY_SENDER = "deletedBySender";

	public static final String DELETED_BY_RECEIVER = "deletedByReceiver";

	public static final String CHAT_ROOM = "chat_room";

	public static final String ROOM = "room";

	public static final String FROM_USER_OBJECT_ID = "fromUserObjectId";

	public static final String BLOCKED_USERS = "BlockedUsers";

	public static final String BLOCKED = "Blocked";

	public static final String CONTENT = "Content";

	public static final String HIDDEN_CHAT_ROOM_TABLE = "HiddenChatRoom";
	/**
	 * HIDDEN_CHAT_ROOM_USER holds the same user string as USER and REVIEW_USER; each names a
	 * column in its own class.
	 */
	public static final String HIDDEN_CHAT_ROOM_CHATROOM = "chatroom";
	public static final String HIDDEN_CHAT_ROOM_USER = "user";
	public static final String HIDDEN_CHAT_ROOM_HIDDEN_DATE = "hiddenDate";
	public static final String CHAT_ROOMS_TABLE = "ChatRooms";
	public static final String FULL_LOWER_CAPS_NAME = "FullLowerCapsName";
	public static final String OFFER = "Offer";

	/**
	 * Each share link ends in a slash because an objectId is appended with no separator.
	 * ReviewAdapter builds REVIEW_SHARED_LINK + objectId, so a review abc123 gets the reviews
	 * prefix followed directly by abc123.
	 */
	public static final String PLACE_SHARED_LINK = "http://crew-portal.example/jac_site/index.php/home/places/";
	public static final String NEWS_SHARED_LINK = "http://crew-portal.example/jac_site/index.php/home/news/";
	public static final String OFFER_SHARED_LINK = "http://crew-portal.example/jac_site/index.php/home/offers/";
	public static final String PROFILE_SHARED_LINK = "http://crew-portal.example/jac_site/index.php/home/app/";
	public static final String REVIEW_SHARED_LINK = "http://crew-portal.example/jac_site/index.php/home/reviews/";

	/**
	 * The four FRIEND_ codes, 1 to 4, all differ, so any one of them can be told apart from the
	 * others.
	 */
	public static final int FRIEND_FROM_ME = 3;
	public static final int FRIEND_TO_ME = 4;

	public static final String ALLOWS_NOTIFICATION = "AllowsPush";
	public static final String ALLOWS_LOCATION = "AllowsLocation";

	/**
	 * The four notification codes all differ from one another.
	 */
	public static final int MESSAGE_RECEIVE_NOTIFICATION = 4321;
	public static final int OFFER_RECEIVE_NOTIFICATION = 43212;
	public static final int NEWS_UPDATE_NOTIFICATION = 43210;
	public static final int FRIEND_REQUEST_NOTIFICATION = 1234;

	public static final int FRIEND_NO = 1;
	public static final int FRIEND_YES = 2;

	
	/**
	 * Codes are unique only within a group: TYPE_DISTANCE and TYPE_AIRLINE are both 1, and
	 * TYPE_DISCOUNT and TYPE_COUNTRY are both 2. One switch must not mix the gender, distance and
	 * discount codes with the airline, country, position and city codes.
	 */
	public static final int TYPE_GENDER = 0;
	public static final int TYPE_DISCOUNT = 2;
	public static final int TYPE_DISTANCE = 1;


	public static final int TYPE_COUNTRY = 2;

	public static final int TYPE_POSITION = 3;

	public static final int TYPE_CITY = 4;

	public static final int TYPE_AIRLINE = 1;

	/**
	 * The _ALL codes, 5 and 6, extend the airline-to-city set without overlapping its values 1 to
	 * 4.
	 */
	public static final int TYPE_AIRLINE_ALL = 5;
	
	public static final int TYPE_POSITION_ALL = 6;

	/**
	 * The three map codes, 1 to 3, are distinct from one another.
	 */
	public static final int MAP_OFFERS = 2;

	public static final int MAP_HOT = 3;
	
	public static final int MAP_USERS = 1;

	/**
	 * FILE_SIZE_LIMIT and FILE_SIZE_LIMIT_STRING are independent constants; changing the number
	 * does not update the string.
	 */
	public static final int FILE_SIZE_LIMIT = 1237500;
	public static final String FILE_SIZE_LIMIT_STRING = "1Mb";

	/**
	 * NEARBY_RANGE carries no unit here; its unit comes from the code that uses it.
	 */
	public static final int NEARBY_RANGE = 20000;





}
