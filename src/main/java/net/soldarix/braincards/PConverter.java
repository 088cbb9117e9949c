/*
 * Builds a curve y(x) through (x0, y0) whose slope is dy1 at x1 and dy2 at x2. It is logarithmic
 * when the slope falls as x grows, exponential when it rises, and linear when the slopes are
 * equal. The three setters must be called before reset, which must run before convert.
 */
package net.soldarix.braincards;

public class PConverter {
	private double x0_;
	private double y0_;
	private double x1_;
	private double dy1_;
	private double x2_;
	private double dy2_;
	private double a_;
	private double k_;
	private double b_;
	private double dd_;

    public PConverter() {
	}
	public void setPoint(double x0, double y0) {
		x0_ = x0;
		y0_ = y0;
	}
	public void setDerivative1(double x1, double dy1) {
		x1_ = x1;
		dy1_ = dy1;
	}
	public void setDerivative2(double x2, double dy2) {
		x2_ = x2;
		dy2_ = dy2;
	}
	public void reset() {
		if (x1_ == x2_ && dy1_ != dy2_) {
			throw new AssertionError("Different derivatives " + dy1_ + " and " + dy2_ + " for the same point " + x1_);
		}
		// The sign of dd_ tells whether the slope falls (positive) or rises (negative) from the
		// smaller x to the larger.
		dd_ = x1_ <= x2_ ? dy1_ - dy2_ : dy2_ - dy1_;
		if (dd_ > 0) {
			resetLog();
		} else if (dd_ < 0){
			resetExp();
		} else {
			resetLin();
		}
	}
	public double convert(double x) {
		return dd_ > 0 ? k_ * Math.log(a_ + x) + b_ : (dd_ < 0 ? k_ * Math.exp(a_ * x) + b_ : k_ * x + b_);
	}
	/**
	 * Both slopes are equal here, so dy1 alone sets the line.
	 */
	private void resetLin() {
		a_ = 0;
		k_ = dy1_;
		b_ = y0_ - k_ * x0_;
	}
	private void resetLog() {
		// The slope of k*log(a+x) is k/(a+x); matching it at x1 and x2 gives a. Example: x1=0,
		// dy1=2, x2=1, dy2=1 gives a=1 and k=2, and the slope at 1 is 2/2=1.
		a_ = (dy2_ * x2_ - dy1_ * x1_) / (dy1_ - dy2_);
		k_ = dy1_ * (x1_ + a_);
		b_ = y0_ - k_ * Math.log(x0_ + a_);
	}
	private void resetExp() {
		// The slope of k*exp(a*x) is k*a*exp(a*x), so the ratio dy2/dy1 equals exp(a*(x2-x1)).
		a_ = Math.log(dy2_ / dy1_)/ (x2_ - x1_);
		k_ = dy1_ / a_ * Math.exp(-a_ * x1_);
		b_ = y0_ - k_ * Math.exp(a_ * x0_);
	}
	
}
