/*
 * Gson-bound holder of an issue manifest's section list, title, contents page and file version,
 * plus a separate id. The annotated fields read from JSON keys spelled exactly as given, and a key
 * missing from the JSON leaves its field null. The class only stores and returns values.
 */
package com.alrefen.imcreader.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Class to store parsed manifest data of an issue
 */

public class Manifest {
    @SerializedName("sections")
    private List<Section> sections;
    @SerializedName("title")
    private String title;
    @SerializedName("contentsPage")
    private Long contentsPage;
    @SerializedName("fileVersion")
    private Long fileVersion;
    /**
     * Has no annotation, so under Gson's default naming it binds to a key matching its field name.
     */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(final Long pId) {
        this.id = pId;
    }

    public Long getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(Long fileVersion) {
        this.fileVersion = fileVersion;
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public Long getContentsPage() {
        return contentsPage;
    }

    public void setContentsPage(Long contentsPage) {
        this.contentsPage = contentsPage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
