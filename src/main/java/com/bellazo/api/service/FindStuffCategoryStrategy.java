/*
 * Fetches a named category listing with a GET that carries no OAuth token and turns the JSON reply
 * into Category objects. executeInternal builds the request path from categoryName and stores the
 * reply in the inherited response field. deserializeJSON must run after it: it checks the HTTP
 * status and hands the content.category node to constructCategoryList, which recurses into
 * sub_categories. The parsed list replaces categories and is read through getCategories. hashCode
 * covers both the name and the parsed list, while cacheCode covers only the name.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Category;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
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

public class FindStuffCategoryStrategy extends Strategy implements Serializable {
    private static final Log logger = LogFactory.getLog(FindStuffCategoryStrategy.class);

    /**
     * Defaults to "-", so a run without setCategoryName requests /findstuff/-/category.
     */
    private String categoryName = new String("-");
    private List<Category> categories = new ArrayList<Category>();

    @Override
    public void deserializeJSON() throws SerializationException, APIException {
        try {
            // Any status other than success is read as an error body that must carry a numeric
            // code and a string message; if either key is missing, the JSONException handler below
            // reports a SerializationException instead of an APIException.
            if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()) {
                JSONObject json = new JSONObject(response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                throw new APIException(message, response.getResponseCode(), responseCode);
            }

            // get rather than getJSONObject keeps the category node untyped, because it may be
            // either an array or a single object.
            categories = constructCategoryList(
                new JSONObject(response.getResponseString())
                    .getJSONObject("content")
                    .get("category"));
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            throw new SerializationException(e.getMessage(), e);
        }
    }

    @Override
    public void deserializeXML() throws SerializationException, APIException {
    }

    // The API returns either an array of categories or a single category with optional sub-categories
    private List<Category> constructCategoryList(Object categoryNode) throws JSONException {
        ArrayList<Category> categoryList = new ArrayList<Category>();
        // Array entries are read flat: search_term is optional here and sub_categories is not
        // read.
        if (categoryNode instanceof JSONArray) {
            JSONArray array = (JSONArray)categoryNode;
            for (int i=0; i<array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Category category = new Category();
                category.setDescription(obj.getString("description"));
                category.setName(obj.getString("category_name"));
                category.setThumbUrl(obj.getString("thumb_url"));
                category.setUrl(obj.getString("url"));
                if(obj.has("search_term")) {
                    category.setTerm(obj.getString("search_term"));
                }
                if(obj.has("alternates")) {
                  JSONArray alternatesArr = obj.getJSONArray("alternates");
                  for(int j=0;j<alternatesArr.length();j++) {
                    JSONObject alternatesItem = alternatesArr.getJSONObject(j);
                    // The count is taken from the text before the first "video". For "1,234
                    // videos" the index is 6, and the prefix "1,234 " loses its comma and spaces
                    // to give 1234; any value above zero sets hasVideos. Text without "video", or
                    // with a non-numeric prefix, throws a runtime exception that the JSONException
                    // handler does not catch.
                    if(alternatesItem.has("type") && alternatesItem.getString("type").equals("videos"))
                      {
                        int index = alternatesItem.getString("text").indexOf("video");
                        String videoNumber = alternatesItem.getString("text").substring(0,index).replace(",","").trim();
                        if(Integer.valueOf(videoNumber) > 0)
                          category.setHasVideos(true);
                      }
                  }
                }
                categoryList.add(category);
            }
        } else if (categoryNode instanceof JSONObject) {
            Category category = new Category();
            JSONObject categoryObj = (JSONObject)categoryNode;
            category.setDescription(categoryObj.getString("description"));
            category.setName(categoryObj.getString("category_name"));
            // Unlike array entries, a single object must have search_term; without it getString
            // throws a JSONException.
            category.setTerm(categoryObj.getString("search_term"));
            category.setThumbUrl(categoryObj.getString("thumb_url"));
            category.setUrl(categoryObj.getString("url"));
            if(categoryObj.has("alternates")) {
                  JSONArray alternatesArr = categoryObj.getJSONArray("alternates");
                  for(int j=0;j<alternatesArr.length();j++) {
                    JSONObject alternatesItem = alternatesArr.getJSONObject(j);
                    if(alternatesItem.has("type") && alternatesItem.getString("type").equals("videos"))
                      {
                        int index = alternatesItem.getString("text").indexOf("video");
                        String videoNumber = alternatesItem.getString("text").substring(0,index).replace(",","").trim();
                        if(Integer.valueOf(videoNumber) > 0)
                          category.setHasVideos(true);
                      }
                  }
                }
            // Sub-categories go back through this method as an array, so each nested entry is
            // parsed by the array branch.
            if (categoryObj.has("sub_categories")) {
                category.setCategories(constructCategoryList(categoryObj.getJSONArray("sub_categories")));
            }
            categoryList.add(category);
        }

        return categoryList;
    }

    @Override
    protected void executeInternal() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // The name is URL-encoded as UTF-8 so that spaces (sent as '+') and slashes cannot alter
        // the path; no OAuth token or subdomain is set for this request.
        api.setRequestPath("/findstuff/"+ URLEncoder.encode(getCategoryName(),"UTF-8")+"/category");
        api.setMethod("get");
        api.setParameters(params);
        response = api.execute();    
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public List<Category> getCategories() {
        return categories;
    }

    @Override
    public int hashCode() {
        // Includes the parsed list, so the hash changes once deserializeJSON replaces categories.
        return new HashCodeBuilder(51, 13).
            append(categoryName).
            append(categories).
            toHashCode();
    }

    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        // Turning off the identity hash keeps the built string, and so the value passed to md5,
        // equal for two strategies with the same category name.
        stringStyle.setUseIdentityHashCode(false);
        return md5(new ToStringBuilder(this, stringStyle).
            append(categoryName).
            toString());
    }

}
