/*
 * Holds the analytics string constants: the Amplitude keys and, in nested classes grouped by
 * screen or feature, each event's name as EVENT and the names of its properties in a Property
 * class. Where a property takes one of a fixed set of values, a further nested class lists those
 * values. The sender passes EVENT strings as Amplitude event types and also uses them as keys of
 * its session map, so two events sharing a string would share one session. Property key strings
 * repeat across events, which is harmless because each event's properties are kept in their own
 * object.
 */
package com.norlador.uhandy.ampltitude;

public class AmplitudeUtils {

    /**
     * Kept alongside the release key; the sender's init reads only APP_ID_RELEASE.
     */
    public static final String APP_ID_DEBUG = "YOUR_AMPLITUDE_DEBUG_API_KEY";
    /**
     * Passed to Amplitude's initialize in the sender's init, so every event is sent under this
     * key.
     */
    public static final String APP_ID_RELEASE = "YOUR_AMPLITUDE_RELEASE_API_KEY";

    /**
     * Two groups with the shared "uncaughted exception:" prefix: Crash carries a stacktrace
     * property and UserMessage a message property.
     */
    public static class UnCaughtedException {
        public static final class Crash {
            public static final String EVENT = "uncaughted exception: crash";
            public final static class Property{
                public static final String STACKTRACE = "stacktrace";
            }
        }
        public static final class UserMessage {
            public static final String EVENT = "uncaughted exception: user message";
            public final static class Property{
                public static final String MESSAGE = "message";
            }
        }
    }

    /**
     * SavePhoto and SaveVideo have no prefix in their event names, unlike the other groups, and
     * both use the same key string "task id".
     */
    public static class Main {
        public static final class SavePhoto {
            public static final String EVENT = "save photo";
            public final static class Property{
                public static final String TASK_ID = "task id";
            }
        }
        public static final class SaveVideo {
            public static final String EVENT = "save video";
            public final static class Property{
                public static final String TASK_ID = "task id";
            }
        }
    }

    /**
     * Event names in this group carry the "stages:" prefix, following the area-then-action pattern
     * most groups here use.
     */
    public static class Stage {

        public static final class ShowProductList {
            public static final String EVENT = "stages: show product list";
        }
        public static final class EnterAlbum {
            public static final String EVENT = "stages: enter album";
        }
        public static final class SelectProduct {
            public static final String EVENT = "stages: select product";
            public final static class Property{
                public static final String SELECT_PRODUCT = "select product";
                /**
                 * Allowed values of the SELECT_PRODUCT property.
                 */
                public final static class Select_product{
                    public static final String BASIC = "basic";
                    public static final String DUET = "duet";
                    public static final String LITE = "lite";
                }
            }

        }
        public static final class SelectStage {
            public static final String EVENT = "stages: select stage";
            public final static class Property{
                public static final String STAGE_ID = "stage id";
            }
        }
        public static final class GotoCamera {
            public static final String EVENT = "stages: go to camera";
            public final static class Property{
                public static final String GESTURE = "gesture";
                /**
                 * Allowed values of GESTURE; Camera.GoToStages.Property.Gesture repeats the same
                 * two strings.
                 */
                public final static class Gesture{
                    public static final String PRESS_BUTTON = "press button";
                    public static final String SLIDE = "slide";
                }
            }
        }

    }

    /**
     * Inside AmplitudeUtils this nested Map hides java.util.Map, so code in this class that needs
     * the collection type must use its full name.
     */
    public static class Map {

        /**
         * Uses the same "task id" key string as the save events in Main.
         */
        public static final class EnterTask {
            public static final String EVENT = "map: enter task";
            public final static class Property{
                public static final String TASK_ID = "task id";
            }
        }
    }

    /**
     * Three events with names only and no properties.
     */
    public static class Slide {

        public static final class PressNext {
            public static final String EVENT = "slide: press next";
        }

        public static final class PressSkip {
            public static final String EVENT = "slide: press skip";
        }

        public static final class PressDone {
            public static final String EVENT = "slide: press done";
        }

    }

    /**
     * GoToCamera takes FROM with a From value and ViewDemo takes POSITION with a Position value;
     * GoToHowTo and GoToKnowledge carry no properties.
     */
    public static class Playground {

        public static final class GoToCamera {
            public static final String EVENT = "playground: go to camera";
            public final static class Property{
                public static final String FROM = "from";
                public final static class From{
                    public static final String PLACEHOLDER = "placeholder";
                    public static final String FLOATING = "floating";
                    public static final String HOWTO = "howto";
                }
            }
        }

        public static final class ViewDemo {
            public static final String EVENT = "playground: view demo";
            public final static class Property{
                public static final String POSITION = "position";
                public final static class Position{
                    public static final String LEFT = "left";
                    public static final String RIGHT = "right";
                    public static final String SINGLE = "single";
                }
            }
        }

        public static final class GoToHowTo {
            public static final String EVENT = "playground: go to howto";
        }

        public static final class GoToKnowledge {
            public static final String EVENT = "playground: go to knowledge";
        }
    }

    public static class LightBox {
        /**
         * Share has no properties; DeletePhoto has a CONFIRM key with no value class fixing what
         * it holds.
         */
        public static final class Share {
            public static final String EVENT = "lightbox: share";
        }
        public static final class DeletePhoto {
            public static final String EVENT = "lightbox: delete photo";
            public final static class Property{
                public static final String CONFIRM = "confirm";
            }
        }
    }

    public static class Camera {
        /**
         * The sender's amplitudeCloseSessionAndResetCameraComplete sets ZOOM, FOCUS,
         * SEPARATE_FOCUS_AND_EXPOSE, MOVE_SCALE and MANUAL_FOCUS to 0 when it opens this session.
         * END_AT is not among them, so it appears in the sent event only if it is set to one of
         * the EndAt values.
         */
        public static final class Complete {
            public static final String EVENT = "camera: complete";
            public final static class Property{
                public static final String END_AT = "end at";
                /**
                 * Allowed values of the END_AT property.
                 */
                public final static class EndAt{
                    public static final String PHOTO = "photo";
                    public static final String VIDEO = "video";
                    public static final String LEAVE = "leave";
                }
                public static final String MANUAL_FOCUS = "manual focus";
                public static final String MOVE_SCALE = "move scale";
                public static final String SEPARATE_FOCUS_AND_EXPOSE = "separate focus and expose";
                public static final String FOCUS = "focus";
                public static final String ZOOM = "zoom";
            }
        }
        /**
         * TakePhoto and RecordVideo declare the same two property keys.
         */
        public static final class TakePhoto {
            public static final String EVENT = "camera: take photo";
            public final static class Property{
                public static final String WITH_FRONT_CAMERA = "with front camera";
                public static final String WITH_SCALE = "with scale";

            }

        }
        public static final class RecordVideo {
            public static final String EVENT = "camera: record video";
            public final static class Property{
                public static final String WITH_FRONT_CAMERA = "with front camera";
                public static final String WITH_SCALE = "with scale";

            }
        }

        /**
         * Differs from Stage.EnterAlbum by its prefix, so the two are separate events and separate
         * session keys.
         */
        public static final class EnterAlbum {
            public static final String EVENT = "camera: enter album";
        }

        /**
         * Allowed values of GESTURE are the same two strings as in Stage.GotoCamera.
         */
        public static final class GoToStages {
            public static final String EVENT = "camera: go to stages";
            public final static class Property{
                public static final String GESTURE = "gesture";
                public final static class Gesture{
                    public static final String SLIDE = "slide";
                    public static final String PRESS_BUTTON = "press button";
                }
            }
        }

        /**
         * From here to the end of Camera, each event has only a name and no Property class.
         */
        public static final class OpenToolbox {
            public static final String EVENT = "camera: open toolbox";
        }

        public static final class TurnManualFocusOn {
            public static final String EVENT = "camera: turn manual focus on";
        }
        public static final class TurnManualFocusOff {
            public static final String EVENT = "camera: turn manual focus off";
        }

        public static final class GoToPhotoMode {
            public static final String EVENT = "camera: go to photo mode";
        }
        public static final class GoToVideoMode {
            public static final String EVENT = "camera: go to video mode";
        }
        public static final class GoToFrontCamera {
            public static final String EVENT = "camera: go to front camera";
        }
        public static final class GoToRearCamera {
            public static final String EVENT = "camera: go to rear camera";
        }
        public static final class TapToFocus {
            public static final String EVENT = "camera: tap to focus";
        }
        public static final class SeparateFocusExpose {
            public static final String EVENT = "camera: separate focus expose";
        }
        public static final class GoToManualCounting {
            public static final String EVENT = "camera: go to manual counting";
        }
        public static final class GoToMeasureLength {
            public static final String EVENT = "camera: go to measure length";
        }
        public static final class GoToMeasureArea {
            public static final String EVENT = "camera: go to measure area";
        }
        public static final class TurnFlashOn {
            public static final String EVENT = "camera: turn flash on";
        }
        public static final class TurnFlashOff {
            public static final String EVENT = "camera: turn flash off";
        }
        public static final class TurnScaleOn {
            public static final String EVENT = "camera: turn scale on";
        }
        public static final class TurnScaleOff {
            public static final String EVENT = "camera: turn scale off";
        }
        public static final class SwitchToHiMag {
            public static final String EVENT = "camera: switch to hi-mag";
        }
        public static final class SwitchToLoMag {
            public static final String EVENT = "camera: switch to lo-mag";
        }

    }

    /**
     * Save and Close declare the same five property keys, including the two ruler keys.
     */
    public static class MeasureLength {
        public static final class Save {
            public static final String EVENT = "measure length: save";
            public final static class Property{
                public static final String ZOOM = "zoom";
                public static final String DRAW = "draw";
                public static final String ERASE = "erase";
                public static final String ADJUST_RULER = "adjust ruler";
                public static final String CREATE_RULER = "create ruler";
            }
        }
        public static final class Close {
            public static final String EVENT = "measure length: close";
            public final static class Property{
                public static final String ZOOM = "zoom";
                public static final String DRAW = "draw";
                public static final String ERASE = "erase";
                public static final String ADJUST_RULER = "adjust ruler";
                public static final String CREATE_RULER = "create ruler";
            }
        }
        public static final class PressDraw {
            public static final String EVENT = "measure length: press draw";
        }
        public static final class PressErase {
            public static final String EVENT = "measure length: press erase";
        }
        public static final class GoToFreeMode {
            public static final String EVENT = "measure length: go to free mode";
        }
        public static final class GoToRulerMode {
            public static final String EVENT = "measure length: go to ruler mode";
        }

    }

    /**
     * Save and Close share the zoom, draw and erase keys of MeasureLength but have no ruler keys.
     */
    public static class MeasureArea {
        public static final class Save {
            public static final String EVENT = "measure area: save";
            public final static class Property{
                public static final String ZOOM = "zoom";
                public static final String DRAW = "draw";
                public static final String ERASE = "erase";
            }
        }
        public static final class Close {
            public static final String EVENT = "measure area: close";
            public final static class Property{
                public static final String ZOOM = "zoom";
                public static final String DRAW = "draw";
                public static final String ERASE = "erase";
            }
        }
        /**
         * Two press events with names only, matching the ones in MeasureLength apart from their
         * prefix.
         */
        public static final class PressDraw {
            public static final String EVENT = "measure area: press draw";
        }
        public static final class PressErase {
            public static final String EVENT = "measure area: press erase";
        }
    }

    /**
     * Save and Close both declare the keys count, add and remove.
     */
    public static class ManualCounting {
        public static final class Save {
            public static final String EVENT = "manual counting: save";
            public final static class Property{
                public static final String COUNT = "count";
                public static final String ADD = "add";
                public static final String REMOVE = "remove";
            }
        }
        public static final class Close {
            public static final String EVENT = "manual counting: close";
            public final static class Property{
                public static final String COUNT = "count";
                public static final String ADD = "add";
                public static final String REMOVE = "remove";
            }
        }

    }


}
