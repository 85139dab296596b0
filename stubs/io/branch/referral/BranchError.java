// Stand-in for Branch's session error.
package io.branch.referral;

public class BranchError {
  private final String message;

  public BranchError(String message) {
    this.message = message;
  }

  @Override public String toString() {
    return message;
  }
}
