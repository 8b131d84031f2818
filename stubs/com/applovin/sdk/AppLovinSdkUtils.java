// Stand-in for AppLovin MAX's AppLovinSdkUtils (the real SDK can't be had here): only its Size
// value type (width and height in dp, compared by value).
package com.applovin.sdk;

public final class AppLovinSdkUtils {
    private AppLovinSdkUtils() {
    }

    public static final class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Size)) return false;
            Size size = (Size) other;
            return width == size.width && height == size.height;
        }

        @Override
        public int hashCode() {
            return 31 * width + height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }
}
