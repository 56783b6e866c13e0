package com.tordefen.datingpro.modules.users.handlers;

import com.tordefen.application.fieldeditor.Section;

/**
 * Click on editor section callback
 */
public class OnSectionClickListener {

    /**
     * On click on section with fields
     */
    public void onClick(Section section) {}

    /**
     * On Click on media section
     */
    public void onClick() {}

}
