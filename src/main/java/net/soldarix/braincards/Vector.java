/*
 * A mutable two-dimensional float vector used for screen positions, tracks and velocities.
 * Arithmetic methods change the receiver and return it for chaining, so callers must copy a vector
 * they want to keep. Polar accessors convert through atan2, cos and sin.
 */
package net.soldarix.braincards;

/**
 * Vector representation on the screen. Can be interpreted both in Cartesian (or Euclidean) coordinates
 * system and polar coordinates.
 */
public class Vector {
  public float x;
  public float y;

  public Vector() {
    x = 0;
    y = 0;
  }

  public Vector(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public Vector(Vector rhs) {
    x = rhs.x;
    y = rhs.y;
  }

  public static Vector fromCartesian(float x, float y) {
    return new Vector(x, y);
  }

  public static Vector fromPolar(float mod, float ang) {
    return new Vector((float)Math.cos(ang) * mod, (float)Math.sin(ang) * mod);
  }

  public Vector assign(Vector rhs) {
    x = rhs.x;
    y = rhs.y;
    return this;
  }

  public Vector assign(float x, float y) {
    this.x = x;
    this.y = y;
    return this;
  }

  public boolean intEquals(Vector rhs) {
    return intEquals(rhs.x, rhs.y);
  }

  /**
   * Compares after casting to int, which truncates toward zero. For example, 1.9 and 1.2 are
   * equal, and so are -0.5 and 0.5, since both become 0.
   */
  public boolean intEquals(float x, float y) {
    return (int)this.x == (int)x && (int)this.y == (int)y;
  }

  public Vector add(Vector rhs) {
    return add(rhs.x, rhs.y);
  }

  public Vector add(float x, float y) {
    this.x += x;
    this.y += y;
    return this;
  }

  public Vector sub(Vector rhs) {
    return sub(rhs.x, rhs.y);
  }

  public Vector sub(float x, float y) {
    this.x -= x;
    this.y -= y;
    return this;
  }

  public Vector mul(float fp) {
    x *= fp;
    y *= fp;
    return this;
  }

  public Vector div(float fp) {
    x /= fp;
    y /= fp;
    return this;
  }

  public float dotProduct(Vector rhs) {
    return dotProduct(rhs.x, rhs.y);
  }

  public float dotProduct(float x, float y) {
    return this.x * x + this.y * y;
  }

  /**
   * Squares are summed in double and only the root is cast back to float.
   */
  public float getMod() {
    return (float)Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
  }

  public Vector setMod(float mod) {
    if (x == 0 && y == 0) {
      throw new AssertionError("Can't setMod for 0 vector");
    }
    // Scales by the ratio of lengths, keeping the direction. For example, (3, 4) with setMod(10)
    // becomes (6, 8); a negative mod points the vector the opposite way.
    return mul(mod / getMod());
  }

  public float getAng() {
    // The result lies in (-π, π], measured from the positive x axis; (0, 1) gives π/2.
    return (float)Math.atan2(y, x);
  }

  public Vector setAng(float ang) {
    if (x == 0 && y == 0) {
      throw new AssertionError("Can't setAng for 0 vector");
    }
    // The length is read before x is overwritten, so it survives the change of angle.
    float r = getMod();
    x = (float)Math.cos(ang) * r;
    y = (float)Math.sin(ang) * r;
    return this;
  }

  public Vector setPolar(float r, float ang) {
    x = (float)Math.cos(ang) * r;
    y = (float)Math.sin(ang) * r;
    return this;
  }

  public Vector setCartesian(float x, float y) {
    this.x = x;
    this.y = y;
    return this;
  }

  /**
   * Project current vector to other one.
   *
   * @param rhs other vector
   * @return signed length of the projection of this vector onto {@code rhs}
   */
  public float projectTo(Vector rhs) {
    // Dot product divided by the length of rhs, e.g. (3, 4) onto (1, 0) gives 3 and onto (0, -2)
    // gives -4.
    return projectTo(rhs.x, rhs.y);
  }

  public float projectTo(float x, float y) {
    // A zero rhs makes the divisor 0, so the result is NaN or an infinity rather than an
    // exception.
    return dotProduct(x, y) / (float)Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
  }
}
