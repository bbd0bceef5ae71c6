package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.exception.UploadException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class AlbumStrategy. Retrieves Information for a specific user album
 */
public class AlbumStrategy extends Strategy implements Serializable {

	/**
	 * This value is appended to the cache key in cacheCode, so changing it gives every request a
	 * new key.
	 */
	private static final long serialVersionUID = 2L;

	/** The logger. */
	private static final Log logger = LogFactory.getLog(AlbumStrategy.class);

	/**
	 * The Enum ViewType. Defines method of data display from server
	 */
	public static enum ViewType {

		/** The flat. */
		FLAT("flat"),

		/** The nested. */
		NESTED("nested");

		private String type;

		private ViewType(String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return this.type;
		}
	}

	/**
	 * The Enum MediaType. Specifies what type of media is to be included with
	 * the data
	 */
	public static enum MediaType {

		/** The images. */
		IMAGES("images"),

		/** The videos. */
		VIDEOS("videos"),

		/** The all. */
		ALL("all"),

		/** The none. */
		NONE("none");

		private String type;

		private MediaType(String mediaType) {
			this.type = mediaType;
		}

		@Override
		public String toString() {
			return this.type;
		}
	}

	/**
	 * The Enum SortOrder. Specifies the order in which data is organized
	 */
	public static enum SortOrder {

		/** The newest. */
		NEWEST("newest"),

		/** The oldest. */
		OLDEST("oldest"),

		/** The alphabetical. */
		ALPHABETICAL("alpha"),

		/** The user. */
		USER("user");

		protected String mSortOrder;

		private SortOrder(String sortOrder) {
			this.mSortOrder = sortOrder;
		}

		@Override
		public String toString() {
			return mSortOrder;
		}
	}

	/** The recursive. */
	private boolean recursive = false;

	/** The user. */
	private User user;

	/** The album. */
	private Album album;

	/** The view type. */
	private ViewType viewType = ViewType.FLAT;

	/** The media type. */
	private MediaType mediaType = MediaType.IMAGES;

	/** The paginated. */
	private boolean paginated = false;

	/** The page. */
	private int page = 0;

	/** The per page. */
	private int perPage = 20;

	/** The m sort order. */
	private SortOrder mSortOrder = SortOrder.NEWEST;

	/**
	 * Instantiates a new album strategy.
	 * 
	 * @param u
	 *            the user
	 * @param a
	 *            the album
	 */
	public AlbumStrategy(User u, Album a) {
		user = u;
		album = a;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bellazo.api.service.Strategy#deserializeJSON() Parses the
	 * response from Photobucket upon the retrieving of an album. JSON values
	 * recognized: album, media, name, thumb, photo count, video count,
	 * subalbum count, media browse url, thumb url, url, title, description,
	 * mobile url, username, type, upload date
	 */
	@Override
	public void deserializeJSON() throws SerializationException,
			APIException {
		try {
			if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()) {
				JSONObject messageJson = new JSONObject(
						response.getResponseString());
				int code = messageJson.getInt("code");
				String message = messageJson.getString("message");
				// Errors here are raised as UploadException, with the HTTP code and the API code
				// from the body. The body must contain "code" and "message" or a
				// SerializationException results.
				throw new UploadException(message,
						response.getResponseCode(), code);
			}

			// not an error so parse out the album info
			JSONObject fullResponse = new JSONObject(response.getResponseString());

			// content, album and its _attribs are required; if any is missing, parsing fails with
			// a SerializationException.
			JSONObject content = fullResponse.getJSONObject("content");

			JSONObject jsonAlbum = content.getJSONObject("album");
			JSONObject jsonAlbumAttribs = jsonAlbum.getJSONObject("_attribs");
			String photobucketAlbumName = jsonAlbumAttribs.getString("name");
			String name = null;
			String path = null;

         // The name is the text after the last slash. For example, "bob/A/B" gives "B", and "bob"
         // gives "bob".
         if (photobucketAlbumName.lastIndexOf("/") == -1) {
            name = photobucketAlbumName;
         } else {
         name = photobucketAlbumName.substring((photobucketAlbumName.lastIndexOf("/") + 1));
         }

         // The path starts at the first slash, so the leading username is dropped. "bob/A/B" gives
         // "/A/B", and a name with no slash is the root "/".
         if (photobucketAlbumName.indexOf("/") == -1) {
            path = "/";
         } else {
            path = photobucketAlbumName.substring(photobucketAlbumName.indexOf("/"));
         }
         album.setName(name);
         album.setPath(path);

			album.setThumb(jsonAlbumAttribs.getString("thumb"));
			album.setPhotoCount(jsonAlbumAttribs.getInt("photo_count"));
			album.setVideoCount(jsonAlbumAttribs.getInt("video_count"));
			album.setSubalbumCount(jsonAlbumAttribs.getInt("subalbum_count"));

			// if was looking for media we now have some so lets set it
			if ((getMediaType() != MediaType.NONE) && (jsonAlbum.has("media"))) {
				JSONArray jsonMedia = jsonAlbum.getJSONArray("media");
				ArrayList<Media> mediaList = new ArrayList<Media>();
				for (int i = 0; i < jsonMedia.length(); i++) {
					Media m = new Media();
					JSONObject med = jsonMedia.getJSONObject(i);
					m.setBrowseUrl(med.getString("browseurl"));
					m.setThumbUrl(med.getString("thumb"));
					m.setUrl(med.getString("url"));
					m.setTitle(med.getString("title"));
					m.setDescription(med.getString("description"));
					// include mobile url only if exists from API 
					if (med.has("mobileurl")) m.setMobileVideoUrl(med.getString("mobileurl"));

					JSONObject attribs = med.getJSONObject("_attribs");
					m.setName(attribs.getString("name"));
					m.setPublic(attribs.getInt("public") == 1);

					// upload date is given in seconds
					m.setUploadDate(new Date(
							attribs.getLong("uploaddate") * 1000L));

					m.setUsername(attribs.getString("username"));
					String type = attribs.getString("type");
					// The type is matched case-insensitively. Any other value leaves the media
					// type unset instead of failing.
					if (type.equalsIgnoreCase(Media.Type.IMAGE.toString())) {
						m.setType(Media.Type.IMAGE);
					} else if (type.equalsIgnoreCase(Media.Type.VIDEO
							.toString())) {
						m.setType(Media.Type.VIDEO);
					}
					mediaList.add(m);
				}
				// An empty media array leaves the album's existing media untouched rather than
				// clearing it.
				if (mediaList.size() > 0) {
					album.setMedia(mediaList);
				}
			}
			// Subalbums are always replaced, with an empty list when the response has none.
			album.setSubalbums(constructAlbumList(jsonAlbum));
		} catch (JSONException e) {
			throw new SerializationException(e.getMessage(), e);
		}
	}

	/**
	 * Constructs the album list.
	 * 
	 * @param rootAlbum
	 *            the root album
	 * 
	 * @return the list< album>
	 */
	private List<Album> constructAlbumList(JSONObject rootAlbum) {
		List<Album> subalbumList = new ArrayList<Album>();
		try {
			// Nested "album" arrays are walked recursively, so depth follows the response.
			if (rootAlbum.has("album")) {
				JSONArray subAlbums = rootAlbum.getJSONArray("album");
				for (int subalbumIndex = 0; subalbumIndex < subAlbums.length(); subalbumIndex++) {
					JSONObject jsonSubAlbum = subAlbums
							.getJSONObject(subalbumIndex);

					Album subAlbum = new Album();
					// Entries without _attribs are skipped entirely.
					if (jsonSubAlbum.has("_attribs")) {
						JSONObject jsonSubAlbumAttribs = jsonSubAlbum
								.getJSONObject("_attribs");
						String photobucketAlbumName = jsonSubAlbumAttribs
								.getString("name");

                  String name = null;
                  String path = null;

                  if (photobucketAlbumName.lastIndexOf("/") == -1) {
                     name = photobucketAlbumName;
                  } else {
                  name = photobucketAlbumName.substring((photobucketAlbumName.lastIndexOf("/") + 1));
                  }

                  if (photobucketAlbumName.indexOf("/") == -1) {
                     // Unlike the root album, a slash-free name here gives the path "/" plus the
                     // name. For example, "A" gives "/A".
                     path = "/" + name;
                  } else {
                     path = photobucketAlbumName.substring(photobucketAlbumName.indexOf("/"));
                  }
                  subAlbum.setName(name);
                  subAlbum.setPath(path);

						subAlbum.setThumb(jsonSubAlbumAttribs
								.getString("thumb"));
						subAlbum.setPhotoCount(jsonSubAlbumAttribs
								.getInt("photo_count"));
						subAlbum.setVideoCount(jsonSubAlbumAttribs
								.getInt("video_count"));
						subAlbum.setSubalbumCount(jsonSubAlbumAttribs
								.getInt("subalbum_count"));

						if (jsonSubAlbum.has("media")) {
							JSONArray jsonMedia = jsonSubAlbum
									.getJSONArray("media");
							ArrayList<Media> mediaList = new ArrayList<Media>();
							for (int i = 0; i < jsonMedia.length(); i++) {
								Media m = new Media();
								JSONObject med = jsonMedia.getJSONObject(i);
								m.setBrowseUrl(med.getString("browseurl"));
								m.setThumbUrl(med.getString("thumb"));
								m.setUrl(med.getString("url"));
								m.setTitle(med.getString("title"));
								m.setDescription(med.getString("description"));
								// include mobile url only if exists from API 
								if (med.has("mobileurl")) m.setMobileVideoUrl(med.getString("mobileurl"));

								JSONObject attribs = med
										.getJSONObject("_attribs");
								m.setName(attribs.getString("name"));
								m.setPublic(attribs.getInt("public") == 1);
								// upload date is given in seconds
								m.setUploadDate(new Date(attribs
										.getLong("uploaddate") * 1000L));

								m.setUsername(attribs.getString("username"));
								String type = attribs.getString("type");
								if (type
										.equalsIgnoreCase(Media.Type.IMAGE
												.toString())) {
									m.setType(Media.Type.IMAGE);
								} else if (type
										.equalsIgnoreCase(Media.Type.VIDEO
												.toString())) {
									m.setType(Media.Type.VIDEO);
								}

								mediaList.add(m);
							}

							if (mediaList.size() > 0) {
								subAlbum.setMedia(mediaList);
							}
						}

						if (jsonSubAlbum.has("album")) {
							subAlbum
									.setSubalbums(constructAlbumList(jsonSubAlbum));
						}
						subalbumList.add(subAlbum);
					}
				}
			}
		} catch (JSONException e) {
			// A JSON error anywhere in a subalbum stops this level. Subalbums collected so far are
			// still returned, and the error is logged, not thrown.
			logger.info("No Subalbums for album " + album.getName());
			// no subalbums to add to this album
		}

		return subalbumList;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.bellazo.api.service.Strategy#deserializeXML() XML responses
	 * should never be received, for album receipt is exclusive to JSON
	 */
	@Override
	public void deserializeXML() throws SerializationException,
			APIException {
	}

	/**
	 * Builds a URL and parameter list for communication with Photobucket API
	 * and executes the GET operation to retrieve the album
	 * 
	 * @see com.bellazo.api.service.Strategy#executeInternal()
	 */
	@Override
	protected void executeInternal() throws Exception {
		// build the query parameters
		Map<String, String> parameters = new HashMap<String, String>();

		// recurse, view and media are always sent; the paging parameters are added only when
		// paging is enabled.
		parameters.put("recurse", String.valueOf(recursive));
		parameters.put("view", viewType.toString());
		parameters.put("media", mediaType.toString());
		if (paginated) {
			parameters.put("paginated", String.valueOf(paginated));
			parameters.put("page", String.valueOf(page));
			parameters.put("perpage", String.valueOf(perPage));
			// String.valueOf uses the enum's toString, so the wire value is, for example, "alpha"
			// for ALPHABETICAL.
			parameters.put("sortorder", String.valueOf(mSortOrder));
		}

		api.setSubdomain(user.getSubdomain());
		// Username and album path (which starts with a slash) are encoded as one UTF-8 path
		// segment, slash included.
		String albumPath = URLEncoder.encode(user.getUsername()
				+ album.getPath(), "UTF-8");
		api.setRequestPath("/album/" + albumPath);
		api.setMethod("get");
		api.setOauthToken(user.getOauthToken());
		api.setOauthTokenSecret(user.getOauthTokenSecret());
		api.setParameters(parameters);
		this.response = api.execute();

	}

	/**
	 * get the recurse flag.
	 * 
	 * @return the recursive true if recursive, false otherwise
	 */
	public boolean isRecursive() {
		return recursive;
	}

	/**
	 * set the recurse flag.
	 * 
	 * @param recursed
	 *            true represents recursive
	 */
	public void setRecursive(boolean recursed) {
		this.recursive = recursed;
	}

	/**
	 * Gets the user.
	 * 
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Sets the user.
	 * 
	 * @param u
	 *            the new user
	 */
	public void setUser(User u) {
		user = u;
	}

	/**
	 * Gets the album.
	 * 
	 * @return the album
	 */
	public Album getAlbum() {
		return album;
	}

	/**
	 * Sets the album.
	 * 
	 * @param a
	 *            the new album
	 */
	public void setAlbum(Album a) {
		album = a;
	}

	/**
	 * Returns the current setting for the media type returned by Photobucket.
	 * 
	 * @return the media type
	 */
	public MediaType getMediaType() {
		return mediaType;
	}

	/**
	 * Sets the media type that is returned by Photobucket.
	 * 
	 * @param type
	 *            the new media type
	 */
	public void setMediaType(MediaType type) {
		mediaType = type;
	}

	/**
	 * Returns the current setting for the view type returned by Photobucket.
	 * 
	 * @return the view type
	 */
	public ViewType getViewType() {
		return viewType;
	}

	/**
	 * Sets the view type that is returned by Photobucket.
	 * 
	 * @param type
	 *            the new view type
	 */
	public void setViewType(ViewType type) {
		viewType = type;
	}

	/**
	 * Returns whether paging is enabled.
	 * 
	 * @return true, if is paginated
	 */
	public boolean isPaginated() {
		return paginated;
	}

	/**
	 * Enables paging with the defined page and page size.
	 * 
	 * @param aPage
	 *            the page
	 * @param aPerPage
	 *            the per page
	 */
	public void setPaging(int aPage, int aPerPage) {
		page = aPage;
		perPage = aPerPage;

		// Paging is enabled only for a page above 0. Page 0 or below disables it but still stores
		// both values, which still enter hashCode and cacheCode.
		if (page > 0) {
			paginated = true;
		} else {
			paginated = false;
		}

	}

	/**
	 * Returns the sort order setting.
	 * 
	 * @return the SortOrder enum value representing the sort order
	 */
	public SortOrder getSortOrder() {
		return mSortOrder;
	}

	/**
	 * Sets the sort order that results will be returned in.
	 * 
	 * @param anOrder
	 *            to sort by
	 */
	public void setSortOrder(SortOrder anOrder) {
		mSortOrder = anOrder;
	}

	/**
	 * Generates a hash code for this object. Retrieves current user and album,
	 * the view, media, and page type, the page size and if its recurses Builds
	 * the hash code with these variables.
	 * 
	 * @return the hash code
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(31, 41).append(user).append(album).append(
				viewType).append(mediaType).append(page).append(perPage)
				.append(recursive).toHashCode();
	}

	/**
	 * Returns a unique string that can be used as a cache key. Converts user,
	 * album, page size, page, recursion, sort order, media and view to string Builds the
	 * unique code with the string of variables.
	 * 
	 * @return the cache code
	 */
	@Override
	public String cacheCode() {
		StandardToStringStyle stringStyle = new StandardToStringStyle();
		stringStyle.setUseIdentityHashCode(false);
		// The key uses the username and album path rather than the whole objects, so credentials
		// and other album fields do not affect it.
		String unique = new ToStringBuilder(this, stringStyle).append(
				user.getUsername()).append(album.getPath()).append(
				viewType).append(mediaType).append(page).append(perPage)
				.append(recursive).append(mSortOrder).append(AlbumStrategy.serialVersionUID)
				.toString();
		return md5(unique);
	}
}
