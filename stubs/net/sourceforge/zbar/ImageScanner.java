/*
 * Stand-in for the ZBar library's image scanner, handing on to ZXing: scanImage reads the Y800
 * frame as a luminance source and keeps what ZXing decodes as the results. ZBar has every
 * symbology enabled from the start and the SDK only ever enables more, so the stand-in reads every
 * format ZXing knows whatever is configured.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageScanner {

    private List<Symbol> results = new ArrayList<>();
    /** run: the symbology ids that setConfig enabled. */
    public final Set<Integer> enabled = new HashSet<>();

    public void setConfig(int symbol, int config, int value) {
        // every symbology is read already; ZXing has no scan density
        if (config == Config.ENABLE && value == 1) {
            enabled.add(symbol);
        }
    }

    /** Returns the number of symbols found in the frame. */
    public int scanImage(Image image) {
        results = new ArrayList<>();
        if (!"Y800".equals(image.format) || image.data == null || image.width <= 0 || image.height <= 0
                || image.data.length < image.width * image.height) {
            return 0;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            results.add(new Symbol(result.getText().getBytes(StandardCharsets.UTF_8)));
        } catch (NotFoundException e) {
            return 0;
        }
        return results.size();
    }

    public List<Symbol> getResults() {
        return results;
    }

    public void destroy() {
        results = new ArrayList<>();
    }
}
