/*
 * Holds one playlist media entry as plain string fields, filled from the server playlist JSON and
 * from local path records. Identity is the GUID alone: equals and compareTo both use it. Sorting
 * and list lookups therefore treat entries with the same GUID as the same item, whatever their
 * other fields hold. The GUID is also the downloaded file's base name, which ties an entry to its
 * file on storage.
 */
package com.telvanix.signage;

import android.view.View;

public class MediaDetails implements Comparable<MediaDetails> {

	/**
	 * Every value is kept as text, including numeric ones such as Duration and SlideOrder, so
	 * callers must parse them when they need numbers.
	 */
	String CreatedAt, DateFrom, DateTo, Length, SlideOrder, Extension, Name,
			UpdatedAt, Comments, Content, Duration, MediaType, MediaTypeID,
			PlaylistContentDetailID, PlaylistContentID, PlaylistID, Run,
			ToTheEnd, Location;
    String GUID;

	/**
	 * Holds a View supplied by the caller; within this class only its getter reads it.
	 */
	View mViewContainer;

	public MediaDetails() {
	}

	/**
	 * Copies only 13 of the fields. Content, Comments, MediaTypeID, PlaylistContentID, PlaylistID,
	 * Run, ToTheEnd, YTVideoID and the view stay null in the copy. Strings are immutable, so
	 * sharing their references is enough.
	 */
	public MediaDetails(MediaDetails item) {
		this.PlaylistContentDetailID = item.PlaylistContentDetailID;
		this.Location = item.Location;
		this.MediaType = item.MediaType;
		this.Name = item.Name;
		this.CreatedAt = item.CreatedAt;
		this.UpdatedAt = item.UpdatedAt;
		this.DateFrom = item.DateFrom;
		this.DateTo = item.DateTo;
		this.Length = item.Length;
		this.SlideOrder = item.SlideOrder;
		this.Extension = item.Extension;
		this.Duration = item.Duration;
		this.GUID = item.GUID;
	}

	public void setmViewContainer(View mViewContainer) {
		this.mViewContainer = mViewContainer;
	}

	public View getmViewContainer() {
		return mViewContainer;
	}

	/**
	 * Set only through its own setter and not carried over by the copy constructor.
	 */
	String YTVideoID;

	public void setYTVideoID(String id) {
		this.YTVideoID = id;
	}

	public String getYTVideoID() {
		return this.YTVideoID;
	}

	// Setters
	public void setComments(String Comments) {
		this.Comments = Comments;
	}

	public void setContent(String Content) {
		this.Content = Content;
	}

	public void setDateFrom(String DateFrom) {
		this.DateFrom = DateFrom;
	}

	public void setCreatedAt(String CreatedAt) {
		this.CreatedAt = CreatedAt;
	}

	public void setDateTo(String DateTo) {
		this.DateTo = DateTo;
	}

	public void setDuration(String Duration) {
		this.Duration = Duration;
	}

	public void setMediaType(String MediaType) {
		this.MediaType = MediaType;
	}

	public void setMediaTypeID(String MediaTypeID) {
		this.MediaTypeID = MediaTypeID;
	}

	public void setPlaylistContentDetailID(String PlaylistContentDetailID) {
		this.PlaylistContentDetailID = PlaylistContentDetailID;
	}

	public void setPlaylistContentID(String PlaylistContentID) {
		this.PlaylistContentID = PlaylistContentID;
	}

	public void setPlaylistID(String PlaylistID) {
		this.PlaylistID = PlaylistID;
	}

	public void setRun(String Run) {
		this.Run = Run;
	}

	public void setSlideOrder(String SlideOrder) {
		this.SlideOrder = SlideOrder;
	}

	public void setToTheEnd(String ToTheEnd) {
		this.ToTheEnd = ToTheEnd;
	}

	// getters
	public String getComments() {
		return Comments;
	}

	public String getContent() {
		return Content;
	}

	public String getDateFrom() {
		return DateFrom;
	}

	public String getCreatedAt() {
		return CreatedAt;
	}

	public String getDateTo() {
		return DateTo;
	}

	public String getDuration() {
		return Duration;
	}

	public String getMediaType() {
		return MediaType;
	}

	public String getMediaTypeID() {
		return MediaTypeID;
	}

	public String getPlaylistContentDetailID() {
		return PlaylistContentDetailID;
	}

	public String getPlaylistContentID() {
		return PlaylistContentID;
	}

	public String getPlaylistID() {
		return PlaylistID;
	}

	public String getRun() {
		return Run;
	}

	public String getSlideOrder() {
		return SlideOrder;
	}

	public String getToTheEnd() {
		return ToTheEnd;
	}

	public String getLocation() {
		return Location;
	}

	public void setLocation(String location) {
		this.Location = location;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public String getUpdatedAt() {
		return UpdatedAt;
	}

	public void setUpdatedAt(String UpdatedAt) {
		this.UpdatedAt = UpdatedAt;
	}

	public String getLength() {
		return Length;
	}

	public void setLength(String length) {
		this.Length = length;
	}

	public String getExtension() {
		return Extension;
	}

	public void setExtension(String Extension) {
		this.Extension = Extension;
	}

    public String getGUID() {
        return GUID;
    }

    public void setGUID(String GUID) {
        this.GUID = GUID;
    }

    @Override
	public int compareTo(MediaDetails per) {
		// The same reference, including two null GUIDs, gives 0 without calling compareTo. Any
		// other result is reduced to -1, 0 or 1. A null GUID on this object with a non-null one on
		// the other throws NullPointerException.
		return (this.GUID == per.GUID) ? 0 : Integer.signum(this.GUID
				.compareTo(per.GUID));
	}

	@Override
	public boolean equals(Object second) {
		// Two entries with the same GUID are equal even when every other field differs. The
		// argument is cast without a check: passing another type throws ClassCastException, and
		// passing null throws NullPointerException. A null GUID on this entry also throws.
		return this.GUID.equals(((MediaDetails) second).getGUID());
	}

}
