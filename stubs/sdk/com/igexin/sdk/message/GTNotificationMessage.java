// Stand-in for the Getui push SDK (not served here): a notification message with its title,
// content and intent URI.
package com.igexin.sdk.message;

public class GTNotificationMessage {
  private final String title;
  private final String content;
  private final String intentUri;

  public GTNotificationMessage(String title, String content, String intentUri) {
    this.title = title;
    this.content = content;
    this.intentUri = intentUri;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }

  public String getIntentUri() {
    return intentUri;
  }
}
