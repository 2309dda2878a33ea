package com.alrefen.imcreader.renderer;

public class PDFPatch implements Cloneable {

	// boolean to flag that page has been scaled to fit the two vertical bounds
	public boolean scaled = false;

	// scaling ratio of the page, used to compare to current object scale to
	// determine if this page needs to be re scaled
	public float scale = 1.0f;
	public float objectScale = 1.0f;

	// position of the patch
	public int left;
	public int top;
	public int right;
	public int bottom;

	// page position of where the patch starts, used for vertical calculation
	public int originalLeft = 0;

	// position of the page
	public int position = 0;

	// width of the original pdf
	public int pdfWidth;

	// height of the original pdf
	public int pdfHeight;

	// width of scaled, or patch
	public int patchWidth;

	// height of scale or patch
	public int patchHeight;

	public int maxWidth;

	public int maxHeight;

	// Used to designate the Pdf Page number
	public int page = 0;

	// designates if the page is the left or the right in the spread
	public boolean spread = false;

	// designates orientation of the rendering
	public int orientation = 0;

	// constructor with position params
	public PDFPatch(int left, int top, int originalWidth,
			int originalHeight) {
		this.left = left;
		this.top = top;
		this.pdfWidth = originalWidth;
		this.pdfHeight = originalHeight;
	}

	// constructor with no params
	public PDFPatch() {

	}

	public PDFPatch clonePatch() {
		PDFPatch thisClone = new PDFPatch();
		thisClone.scaled = this.scaled;
		thisClone.scale = this.scale;
		thisClone.objectScale = this.objectScale;
		thisClone.pdfWidth = this.pdfWidth;
		thisClone.pdfHeight = this.pdfHeight;
		thisClone.top = this.top;
		thisClone.left = this.left;
		thisClone.right = this.right;
		thisClone.bottom = this.bottom;
		thisClone.patchWidth = this.patchWidth;
		thisClone.patchHeight = this.patchHeight;
		thisClone.maxWidth = this.maxWidth;
		thisClone.maxHeight = this.maxHeight;
		thisClone.page = this.page;
		thisClone.position = this.position;
		thisClone.spread = this.spread;
		thisClone.orientation = this.orientation;
		thisClone.originalLeft = this.originalLeft;
		return thisClone;
	}

	@Override
	public String toString() {
		String toS = "";
		toS += ", page: " + page;
		toS += "scaled: " + scaled;
		toS += ", scale: " + scale;
		toS += ", pdfWidth: " + pdfWidth;
		toS += ", pdfHeight: " + pdfHeight;
		toS += ", patchWidth: " + patchWidth;
		toS += ", patchHeight: " + patchHeight;
		return toS;
	}

}
