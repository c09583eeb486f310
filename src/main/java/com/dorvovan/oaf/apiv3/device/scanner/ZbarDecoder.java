/*
 * Wraps the ZBar ImageScanner as an ImageDecoder for raw greyscale frames. open must run first,
 * since it creates the scanner that decode and close use. It maps each requested SymbolEnum to
 * ZBar symbol ids and enables them, with system properties setting the scan density and the
 * default when no set is given. decode scans one frame and returns the first symbol's bytes as a
 * hex string, and close destroys the scanner.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Utils;

import java.util.Set;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

class ZbarDecoder implements ImageDecoder {
    private ImageScanner mImageScanner;

    @Override
    public void close() {
        mImageScanner.destroy();
    }

    @Override
    public String decode(byte[] data, int width, int height) {
        // The frame is wrapped as Y800, one 8-bit luminance byte per pixel in row order, so data
        // must hold width times height bytes. The Image is destroyed right after scanning because
        // the results are read from the scanner.
        Image image = new Image(width, height, "Y800");
        image.setData(data);
        int result = mImageScanner.scanImage(image);
        image.destroy();
        // scanImage returns the number of symbols found, so 0 means no symbol. Only the first
        // symbol with non-empty data is returned, hex-encoded; any other symbols in the frame are
        // dropped.
        if (result != 0) {
            byte[] bytes = null;
            for (Symbol sym : mImageScanner.getResults()) {
                bytes = sym.getDataBytes();
                if (bytes != null && bytes.length > 0) {
                    break;
                }
            }

            if (bytes != null && bytes.length > 0) {
                return ByteUtils.byteArray2HexString(bytes);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void open(Set<SymbolEnum> symbolEnums) {
        mImageScanner = new ImageScanner();

        // 扫描密度可通过系统属性配置
        int sannerDensity = Utils.getPropertyInt("debug.Zbar_SannerDensity");
        // A non-zero property sets the X and Y scan density for all symbologies at once; zero
        // leaves the library defaults.
        if (sannerDensity != 0) {
            mImageScanner.setConfig(Symbol.NONE, Config.X_DENSITY, sannerDensity);
            mImageScanner.setConfig(Symbol.NONE, Config.Y_DENSITY, sannerDensity);
        }

        // ENABLE is only ever set to 1 here; symbologies that are not listed are not turned off.
        if (null != symbolEnums) {
            for (SymbolEnum symbol : symbolEnums) {
                int symbolId = Symbol.NONE;

                switch (symbol) {
                    case QR:
                        symbolId = Symbol.QRCODE;
                        break;

                    case CODE128:
                        symbolId = Symbol.CODE128;
                        break;

                    case PDF417:
                        symbolId = Symbol.PDF417;
                        break;

                    // RSS turns on both DataBar and DataBar Expanded, and EAN13 below also turns
                    // on ISBN-10 and ISBN-13.
                    case RSS:
                        mImageScanner.setConfig(Symbol.DATABAR, Config.ENABLE, 1);
                        symbolId = Symbol.DATABAR_EXP;
                        break;

                    case INT25:
                        symbolId = Symbol.I25;
                        break;

                    case EAN13:
                        mImageScanner.setConfig(Symbol.ISBN10, Config.ENABLE, 1);
                        mImageScanner.setConfig(Symbol.ISBN13, Config.ENABLE, 1);
                        symbolId = Symbol.EAN13;
                        break;

                    case UPCA:
                        symbolId = Symbol.UPCA;
                        break;

                    case UPCE0:
                    case UPCE1:
                        symbolId = Symbol.UPCE;
                        break;

                    case EAN8:
                        symbolId = Symbol.EAN8;
                        break;

                    case CODABAR:
                        symbolId = Symbol.CODABAR;
                        break;

                    // UPCE0 and UPCE1 share UPCE. Values without a case, such as DATAMATRIX and
                    // COMPOSITE, skip to the next symbol without enabling anything.
                    case CODE93:
                        symbolId = Symbol.CODE93;
                        break;

                    case CODE39:
                        symbolId = Symbol.CODE39;
                        break;

                    default:
                        continue;
                }



                mImageScanner.setConfig(symbolId, Config.ENABLE, 1);


            }
        } else {
            // With no set given, a true debug.SupportAllTypes property enables every symbology
            // through Symbol.NONE; otherwise only QR and Code 128 are enabled.
            boolean supportAllTypes = Utils.getPropertyBoolean("debug.SupportAllTypes");
            LogUtils.info("{}支持全部码制", supportAllTypes ? "" : "不");
            if (supportAllTypes) {
                mImageScanner.setConfig(Symbol.NONE, Config.ENABLE, 1);
                return;
           } else {
                mImageScanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
                mImageScanner.setConfig(Symbol.CODE128, Config.ENABLE, 1);
           }
        }
    }
}
