// Stand-in for the Getui push SDK (not served here): the result of a bind-alias command ("0" =
// bound).
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends GTCmdMessage {
  public static final int ACTION = 10010;
  private final String code;

  public BindAliasCmdMessage(String code) {
    super(ACTION);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
