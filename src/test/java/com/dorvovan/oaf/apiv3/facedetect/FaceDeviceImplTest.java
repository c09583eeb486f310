/*
 * Face detection that DeviceEngine hands out, bound to the face service stand-in: init, version,
 * detection results with their codes converted, stop, and the calls made while unbound.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.dorvovan.face.core.service.FaceDetectService;
import com.dorvovan.face.entity.ResultInfo;
import com.dorvovan.oaf.apiv3.APIProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test resets the engine so the face device binds to this test's service object.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceDeviceImplTest {

    private final FaceDetectService service = new FaceDetectService();
    private Application app;
    private FaceDevice faceDevice;
    /**
     * Boxed values stay null until the listener is called, so a missing callback shows up as null.
     */
    private Integer initResult;
    private Integer detectResult;
    private ResultInfo detectInfo;

    private final OnFaceDetectListener listener = new OnFaceDetectListener() {
        @Override
        public void onInitResult(int result) {
            initResult = result;
        }

        @Override
        public void onDetectResult(int result, ResultInfo resultInfo) {
            detectResult = result;
            detectInfo = resultInfo;
        }
    };

    @Before
    public void setUp() {
        // Clears APIProxy's engine so getFaceDevice binds afresh for this test.
        ReflectionHelpers.setStaticField(APIProxy.class, "deviceEngine", null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Binding this component name, with its empty package, connects to the local service
        // object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("", "com.dorvovan.face.core.service.FaceDetectService"), service);
        faceDevice = APIProxy.getDeviceEngine(app).getFaceDevice();
    }

    private void init(Bundle bundle) {
        faceDevice.initModel(bundle, listener);
        // Idling the main looper completes the bind, which passes the bundle to the service and
        // delivers the init result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initModelBindsReportsInitAndStopReleasesAndUnbinds() {
        service.initResult = -5;
        service.version = "F1.0.3";
        Bundle bundle = new Bundle();
        init(bundle);
        // The service receives the very Bundle instance given to initModel.
        assertSame(bundle, service.param);
        // The service's init code -5 reaches the listener converted to -3, the same mapping the
        // detection table uses.
        assertEquals(Integer.valueOf(-3), initResult);
        assertEquals("F1.0.3", faceDevice.getVersion());

        // Stopping releases the service and unbinds its one connection. Afterwards getVersion
        // gives null.
        faceDevice.stopFaceDetect();
        assertTrue(service.released);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNull(faceDevice.getVersion());
    }

    @Test
    public void detectionResultsReachTheListenerWithTheirCodesConverted() throws Exception {
        init(new Bundle());
        service.detectListenerResult = -6;
        // startFaceDetect returns the service's code converted as well: -6 becomes -3002.
        assertEquals(-3002, faceDevice.startFaceDetect(listener));
        ResultInfo info = new ResultInfo();
        // Each pair gives a service code and the code the listener must get. Unlisted codes such
        // as 7 become -1, as does -1 itself.
        int[][] codes = {{0, 0}, {-2, -2}, {-3, -3999}, {-4, -3001}, {-5, -3}, {-6, -3002}, {-7, -3003},
                {-8, -3004}, {-1, -1}, {7, -1}};
        for (int[] code : codes) {
            assertTrue(service.detect(code[0], info));
            assertEquals(Integer.valueOf(code[1]), detectResult);
            // The ResultInfo object reaches the listener unchanged.
            assertSame(info, detectInfo);
        }
    }

    @Test
    public void callsWithoutTheServiceFail() {
        // Before initModel no service is bound: detection returns -1 and the version is null.
        assertEquals(-1, faceDevice.startFaceDetect(listener));
        assertNull(faceDevice.getVersion());

        shadowOf(app).declareComponentUnbindable(
                new ComponentName("", "com.dorvovan.face.core.service.FaceDetectService"));
        // When the component cannot be bound, init reports -1 to the listener.
        init(new Bundle());
        assertEquals(Integer.valueOf(-1), initResult);
    }
}
