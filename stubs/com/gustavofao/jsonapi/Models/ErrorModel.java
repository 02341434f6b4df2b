// Stand-in for com.gustavofao.jsonapi.Models.ErrorModel of the JSON:API converter (not served by
// Maven Central): one entry of a JSON:API "errors" array.
package com.gustavofao.jsonapi.Models;

public class ErrorModel {
    private final String status;
    private final String title;
    private final String detail;
    private final String source;

    public ErrorModel(String status, String title, String detail, String source) {
        this.status = status;
        this.title = title;
        this.detail = detail;
        this.source = source;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    /** The "source" member as JSON text (e.g. {"pointer":"/data/attributes/email"}), or null. */
    public String getSource() {
        return source;
    }
}
