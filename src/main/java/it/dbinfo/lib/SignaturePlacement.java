package it.dbinfo.lib;

/**
 * Posizione di una firma nel documento, in millimetri (pagina -1: ultima pagina).
 */
public final class SignaturePlacement {
  public final Integer signatureIndex;
  public final Integer page;
  public final Integer x;
  public final Integer y;
  public final Integer width;
  public final Integer height;

  public SignaturePlacement(Integer signatureIndex, Integer page, Integer x, Integer y, Integer width, Integer height) {
    this.signatureIndex = signatureIndex;
    this.page = page;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
