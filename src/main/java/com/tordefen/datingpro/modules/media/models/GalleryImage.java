package com.tordefen.datingpro.modules.media.models;

import android.graphics.Bitmap;

/**
 * The Image model class.
 */
public class GalleryImage {

    /**
     * A new image starts with id 0, an empty description and PERM_ALL permissions. uploadImage
     * sets only the bitmap, so these defaults are what it passes to saveImage.
     */
    private int id = 0;
    private String description = "";
    private int permissions = Media.PERM_ALL;
    private Bitmap bitmap;

    /**
     * Gets the image id.
     *
     * @return The image id
     */
    public int getId() {
        return this.id;
    }

    /**
     * Sets the image id.
     *
     * @param value The image id
     * @return The image object
     */
    public GalleryImage setId(int value) {
        // Setters return this so calls can be chained, as in new GalleryImage().setBitmap(image).
        this.id = value;
        return this;
    }

    /**
     * Gets the description.
     *
     * @return The image description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the description.
     *
     * @param value The image description
     * @return The image object
     */
    public GalleryImage setDescription(String value) {
        this.description = value;
        return this;
    }

    /**
     * Gets the permissions.
     *
     * @return The image permissions
     */
    public int getPermissions() {
        return this.permissions;
    }

    /**
     * Sets the permissions.
     *
     * @param value The image permissions
     * @return The image object
     */
    public GalleryImage setPermissions(int value) {
        this.permissions = value;
        return this;
    }

    /**
     * Gets the bitmap image.
     *
     * @return The bitmap image
     */
    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Sets the the bitmap image.
     *
     * @param value The bitmap image.
     * @return The image object
     */
    public GalleryImage setBitmap(Bitmap value) {
        this.bitmap = value;
        return this;
    }

}
