/*
 * Plain data holder for one category, which can nest further categories through its own list to
 * any depth. Getters and setters store and return each field as given, with no checks.
 */
package com.bellazo.api.service.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Find-stuff category with its search term and optional sub-categories; string fields start empty
 * rather than null.
 */
public class Category implements Serializable {

    private String name = new String();
    private String description = new String();
    private String term = new String();
    private String thumbUrl = new String();
    private String url = new String();
    /**
     * Set only when the reply's "videos" alternate counts more than zero videos.
     */
    private Boolean hasVideos = false;
    /**
     * Starts as an empty list, so a category with no children returns an empty list rather than
     * null.
     */
    private List<Category> categories = new ArrayList<Category>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the boxed field. After setHasVideos(null), this returns null, and using the result
     * directly in a condition would then throw a NullPointerException when unboxed.
     */
    public Boolean hasVideos() {
        return hasVideos;
    }

    public void setHasVideos(Boolean hasVideos) {
        this.hasVideos = hasVideos;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this category.
     * setCategories keeps the caller's list as given.
     */
    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
}
