/*
 * Holds one document's signing settings, turning the free-text type and position into fixed
 * lowercase values and dropping whatever the chosen type makes irrelevant.
 */
package it.dbinfo.lib;

import java.util.Vector;

public final class SignatureTarget {
  public final String filename;
  public final String signatureText;
  public final String signatureReason;
  public final String signatureNotes;
  public final String signatureType;
  public final String signatureGraphic;
  public final int totalSignatures;
  public final String signaturePosition;
  /**
   * Private, so callers only ever get a copy through getPositions.
   */
  private final Vector positions;

  public SignatureTarget(String filename, String signatureText, String signatureReason, String signatureNotes, String signatureType, String signatureGraphic, int totalSignatures, String signaturePosition, Vector positions) {
    this.filename = filename;
    this.signatureText = signatureText;
    this.signatureReason = signatureReason;
    this.signatureNotes = signatureNotes;
    this.totalSignatures = totalSignatures;
    // Matching ignores case, and an unrecognized type becomes hidden. The graphic survives only
    // for graphiconly and both, so Both with logo.png becomes both with logo.png.
    if (signatureType.equalsIgnoreCase("textonly")) {
      this.signatureType = "textonly";
      this.signatureGraphic = "";
    } else if (signatureType.equalsIgnoreCase("graphiconly")) {
      this.signatureType = "graphiconly";
      this.signatureGraphic = signatureGraphic;
    } else if (signatureType.equalsIgnoreCase("both")) {
      this.signatureType = "both";
      this.signatureGraphic = signatureGraphic;
    } else {
      this.signatureType = "hidden";
      this.signatureGraphic = "";
    }
    // A hidden type always gets an empty position and no placements, and an unknown position
    // becomes auto.
    if (!this.signatureType.equals("hidden")) {
      if (signaturePosition.equalsIgnoreCase("auto")) {
        this.signaturePosition = "auto";
        this.positions = new Vector();
      } else if (signaturePosition.equalsIgnoreCase("absolute")) {
        this.signaturePosition = "absolute";
        // Only absolute keeps the placements, as a copy, so later changes to the caller's Vector
        // do not reach it.
        this.positions = (Vector) positions.clone();
      } else if (signaturePosition.equalsIgnoreCase("ask")) {
        this.signaturePosition = "ask";
        this.positions = new Vector();
      } else {
        this.signaturePosition = "auto";
        this.positions = new Vector();
      }
    } else {
      this.signaturePosition = "";
      this.positions = new Vector();
    }
  }

  public final Vector getPositions() {
    return (Vector) positions.clone();
  }
}
