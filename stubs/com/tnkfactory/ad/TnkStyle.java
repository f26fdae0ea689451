/* Stand-in for the TNK Factory SDK (an ad network, not served): the style settings the NPS offerwall sets. */
package com.tnkfactory.ad;

public class TnkStyle {
    public static class AdWall {
        public static class Header {
            public static int height;
        }

        public static class Item {
            public static class Tag {
                public static int width;
                public static int height;
                public static String pointLabelFormat;
                public static String confirmLabelFormat;
            }
        }

        public static class Detail {
            public static class Body {
                public static class Tag {
                    public static int width;
                    public static int height;
                    public static String pointLabelFormat;
                }
            }
        }
    }
}
