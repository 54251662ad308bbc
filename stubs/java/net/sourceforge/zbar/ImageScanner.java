/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar.ImageScanner), whose Android-only native
 * library is not served for this machine. It decodes the crop of a Y800 image with ZXing's readers
 * for the enabled symbologies.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {
	/** ZBar symbology -> ZXing format, in the order in which they are tried. */
	private static final Map<Integer, BarcodeFormat> FORMATS = new LinkedHashMap<>();

	static {
		FORMATS.put(Symbol.EAN8, BarcodeFormat.EAN_8);
		FORMATS.put(Symbol.UPCE, BarcodeFormat.UPC_E);
		FORMATS.put(Symbol.UPCA, BarcodeFormat.UPC_A);
		FORMATS.put(Symbol.EAN13, BarcodeFormat.EAN_13);
		FORMATS.put(Symbol.I25, BarcodeFormat.ITF);
		FORMATS.put(Symbol.CODE39, BarcodeFormat.CODE_39);
		FORMATS.put(Symbol.PDF417, BarcodeFormat.PDF_417);
		FORMATS.put(Symbol.QRCODE, BarcodeFormat.QR_CODE);
		FORMATS.put(Symbol.CODE93, BarcodeFormat.CODE_93);
		FORMATS.put(Symbol.CODE128, BarcodeFormat.CODE_128);
	}

	private final Map<Integer, Boolean> enabled = new LinkedHashMap<>();
	private final List<Symbol> results = new ArrayList<>();

	public ImageScanner() {
		for (Integer symbology : FORMATS.keySet()) {
			enabled.put(symbology, true);
		}
	}

	/** Only ENABLE has an effect; Symbol.NONE applies it to every symbology. */
	public void setConfig(int symbology, int config, int value) {
		// This stub ignores every config key except ENABLE, so X_DENSITY and Y_DENSITY change
		// nothing here, while ZBar's scanner applies them to its scan density.
		if (config != Config.ENABLE) {
			return;
		}
		for (Integer key : FORMATS.keySet()) {
			if (symbology == Symbol.NONE || symbology == key) {
				enabled.put(key, value != 0);
			}
		}
	}

	/** Returns the number of codes found in the image's crop. */
	public int scanImage(Image image) {
		results.clear();
		List<BarcodeFormat> possible = new ArrayList<>();
		for (Map.Entry<Integer, Boolean> entry : enabled.entrySet()) {
			if (entry.getValue()) {
				possible.add(FORMATS.get(entry.getKey()));
			}
		}
		if (possible.isEmpty()) {
			return 0;
		}
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				image.cropX, image.cropY, image.cropWidth, image.cropHeight, false);
		Result result;
		try {
			// ZXing's decode gives one result, so this stub reports at most one code per scan,
			// unlike ZBar, which reports every code it finds in the image.
			result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
		} catch (ReaderException e) {
			return 0;
		}
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		ResultPoint[] points = result.getResultPoints();
		for (ResultPoint point : points) {
			minX = Math.min(minX, point.getX());
			minY = Math.min(minY, point.getY());
			maxX = Math.max(maxX, point.getX());
			maxY = Math.max(maxY, point.getY());
		}
		int[] bounds = points.length == 0 ? new int[] { image.cropX, image.cropY, image.cropWidth, image.cropHeight }
				: new int[] { image.cropX + Math.round(minX), image.cropY + Math.round(minY),
						Math.round(maxX - minX), Math.round(maxY - minY) };
		for (Map.Entry<Integer, BarcodeFormat> entry : FORMATS.entrySet()) {
			if (entry.getValue() == result.getBarcodeFormat()) {
				results.add(new Symbol(entry.getKey(), result.getText(), points.length, bounds));
			}
		}
		return results.size();
	}

	public List<Symbol> getResults() {
		return results;
	}

	public void destroy() {
		results.clear();
	}
}
