/*
 * Takes an HTML string and returns the processed HTML in its place.
 */
package com.fg.iloveny.Model;

public interface IContentWebViewHtmlProcessor {
    String ProcessHtml(final String html);
}
