// Stand-in for the phone's native YUV-to-JPEG encoder behind android.graphics.YuvImage.
// Robolectric has no implementation of YuvImage.nativeCompressToJpeg (compressToJpeg would
// write nothing); this shadow converts the NV21 / YUY2 data to RGB and encodes it as a JPEG.
package com.calletor.camera.jkpmirrorcamera.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * YuvImage.compressToJpeg on the host. The Java part of YuvImage (format and bounds checks, the
 * offsets of the asked rectangle) stays as it is; only the native encoder is replaced: the
 * rectangle's YUV samples are turned into ARGB (BT.601, video range, like the phone's libjpeg
 * path) and compressed with Bitmap.compress, which needs Robolectric's NATIVE graphics mode.
 */
@Implements(YuvImage.class)
public class StandInYuvImage
{
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv,int format,int width,int height,int[] offsets,
        int[] strides,int quality,OutputStream stream,byte[] tempStorage)
    {
        int[] argb = new int[width * height];

        if (format == ImageFormat.NV21)
        {
            int yOffset = offsets[0];
            int vuOffset = offsets[1];
            int yStride = strides[0];
            int vuStride = strides[1];
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    int luma = yuv[yOffset + y * yStride + x] & 0xff;
                    int vu = vuOffset + (y / 2) * vuStride + (x / 2) * 2;
                    int v = yuv[vu] & 0xff;
                    int u = yuv[vu + 1] & 0xff;
                    argb[y * width + x] = toArgb(luma,u,v);
                }
            }
        }
        else if (format == ImageFormat.YUY2)
        {
            int offset = offsets[0];
            int stride = strides[0];
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    int pair = offset + y * stride + (x / 2) * 4;
                    int luma = yuv[pair + (x % 2) * 2] & 0xff;
                    int u = yuv[pair + 1] & 0xff;
                    int v = yuv[pair + 3] & 0xff;
                    argb[y * width + x] = toArgb(luma,u,v);
                }
            }
        }
        else
            return false;

        // tempStorage is never used here, while the phone's encoder uses it as the buffer for its
        // writes to the stream.
        Bitmap bitmap = Bitmap.createBitmap(argb,width,height,Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG,quality,stream);
    }

    static int toArgb(int luma,int u,int v)
    {
        int c = Math.max(0,luma - 16);
        int d = u - 128;
        int e = v - 128;
        int r = clamp((298 * c + 409 * e + 128) >> 8);
        int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
        int b = clamp((298 * c + 516 * d + 128) >> 8);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int v)
    {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
