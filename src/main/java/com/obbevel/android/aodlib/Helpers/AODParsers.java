/*
 * Builds jparsec parsers for the text values of a style language: view frames, insets, colours and
 * gradients, grid track sizes, Cassowary constraint expressions, fonts, style condition headers,
 * keyboard types and shadow offsets. Small private scanners for spaces, punctuation and signed
 * numbers are combined into these parsers. Each parser's mapping step turns the matched text into
 * AODStyle objects, arrays, kiwi expressions or grid tracks. Lengths written in dp go through
 * AODStyleEngine.dpToPixel during mapping, while percentages, fractions and multipliers keep their
 * written values. Every method is static and builds a new parser on each call, and only the
 * constraint-expression parsers take caller data: a resolver, a view and a map of named variables.
 */
package com.obbevel.android.aodlib.Helpers;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.obbevel.android.aodlib.CollectionViewAccessories.AODGridTrackSizeCalculator;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.kiwi_android_components.KiwiVariableResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import no.birkett.kiwi.Expression;
import no.birkett.kiwi.RelationalOperator;
import no.birkett.kiwi.Strength;
import no.birkett.kiwi.Symbolics;
import no.birkett.kiwi.Term;
import no.birkett.kiwi.Variable;

import org.codehaus.jparsec.Parser;
import org.codehaus.jparsec.Scanners;
import org.codehaus.jparsec.functors.Map;
import org.codehaus.jparsec.functors.Map2;
import org.codehaus.jparsec.functors.Map3;

import static org.codehaus.jparsec.Parsers.sequence;

public class AODParsers {

    //region Numbers / Whitespace / Seperator / brackets parsers

    private static final Parser<String> whiteSpace() {
        // Matches zero or more space characters only, so tabs and line breaks are not skipped. It
        // always succeeds, which lets every padded token below also accept no padding at all.
        return Scanners.string(" ").many().source();
    }

    /**
     * Bracket and separator scanners pad their symbol with optional spaces on both sides, so
     * callers never handle spacing around punctuation themselves.
     */
    private static final Parser<String> leftParen() {return whiteSpace().followedBy(Scanners.string("(")).followedBy(whiteSpace());}

    private static final Parser<String> rightParen() {return whiteSpace().followedBy(Scanners.string(")")).followedBy(whiteSpace());}

    private static final Parser<String> leftBracket() {return whiteSpace().followedBy(Scanners.string("[")).followedBy(whiteSpace());}

    private static final Parser<String> rightBracket() {return whiteSpace().followedBy(Scanners.string("]")).followedBy(whiteSpace());}

    private static final Parser<String> comma() {
        return whiteSpace().followedBy(Scanners.string(",")).followedBy(whiteSpace());
    }

    private static final Parser<String> dot() {
        return whiteSpace().followedBy(Scanners.string(".")).followedBy(whiteSpace());
    }

    private static final Parser<String> negativeSign() {
        // Yields the text "-" when a minus sign is present and null when it is absent, which is
        // how decimal() and integer() decide the sign. Spaces are allowed between the sign and the
        // digits, so "- 3" reads as -3.
        return whiteSpace().next(Scanners.string("-").source()).optional().followedBy(whiteSpace());
    }

    private static final Parser<Double> decimal() {
        // Scanners.DECIMAL carries no sign, so the sign is parsed separately and applied after
        // Double.parseDouble. For example, "-2.5" gives neg "-" and s "2.5", and the method
        // returns -2.5.
        return sequence(negativeSign(), Scanners.DECIMAL, new Map2<String, String, Double>() {
            @Override
            public Double map(String neg, String s) {
                if (neg != null) {
                    return -Double.parseDouble(s);
                } else {
                    return Double.parseDouble(s);
                }
            }
        });
    }

    private static final Parser<Integer> integer() {
        // Uses the same scheme as decimal() but for whole numbers. The digits must fit in an int,
        // or Integer.parseInt throws NumberFormatException.
        return sequence(negativeSign(), Scanners.INTEGER, new Map2<String, String, Integer>() {
            @Override
            public Integer map(String neg, String s) {
                if (neg != null) {
                    return -Integer.parseInt(s);
                } else {
                    return Integer.parseInt(s);
                }
            }
        });
    }

    private static final Parser<Double> decimalWithComma() {
        // Allows a comma before and after the number so that times(n) can read lists such as "1,
        // 2, 3, 4". Because both commas are optional, a stray comma before the closing parenthesis
        // is also accepted.
        return comma().optional().next(decimal()).followedBy(comma().optional());
    }

    private static final Parser<Integer> integerWithComma() {
        // Whole-number counterpart of decimalWithComma, used by the rect, parent, insets, rgb and
        // shadow-offset forms.
        return comma().optional().next(integer()).followedBy(comma().optional());
    }

    private static final Parser<String> operator() {
        // Accepts one arithmetic sign. Because source() wraps the whole whiteSpace().next(...)
        // chain, the returned text also contains any spaces that come before the sign.
        return whiteSpace().next(
                Scanners.string("+").or(Scanners.string("-")).or(Scanners.string("*")).or(Scanners.string("/"))
        ).source().followedBy(whiteSpace());
    }

    private final static Parser<String> notWhiteSpace() {
        // Reads a run of characters up to the next space, which may be empty. builtinFont uses it
        // for unquoted font names.
        return Scanners.notChar(' ').many().source();
    }

    //endregion

    private static final Parser<AODStyle.AODFrame> framePropertyRectParser() {
        // Reads rect(x, y, w, h), taking the four integers as left inset, top inset, width and
        // height in that order, each converted from dp. For example, rect(10, 20, 100, 50) gives
        // left 10 dp, top 20 dp, width 100 dp and height 50 dp. Right and bottom insets are not
        // assigned.
        return whiteSpace().followedBy(Scanners.string("rect")).followedBy(leftParen()).next(
                integerWithComma().times(4)).followedBy(rightParen()).map(new Map<List<Integer>, AODStyle.AODFrame>() {
            @Override
            public AODStyle.AODFrame map(List<Integer> integers) {
                AODStyle.AODFrame frame = new AODStyle.AODFrame();
                frame.width = new AODStyle.AODFrame.FramePropertySizeNumber();
                frame.width.value = AODStyleEngine.dpToPixel(integers.get(2));
                frame.height = new AODStyle.AODFrame.FramePropertySizeNumber();
                frame.height.value = AODStyleEngine.dpToPixel(integers.get(3));
                frame.leftInset = new AODStyle.AODFrame.FramePropertySizeNumber();
                frame.leftInset.value = AODStyleEngine.dpToPixel(integers.get(0));
                frame.topInset = new AODStyle.AODFrame.FramePropertySizeNumber();
                frame.topInset.value = AODStyleEngine.dpToPixel(integers.get(1));
                frame.type = AODStyle.AODFrame.FrameSizingType.RECT;
                return frame;
            }
        });
    }

    private static final Parser<AODStyle.AODFrame> framePropertyParentParser() {
        // A bare "parent" produces a PARENT frame with no sizes or insets assigned.
        return whiteSpace().next(Scanners.string("parent")).followedBy( whiteSpace()).map(new Map<Void, AODStyle.AODFrame>() {
            @Override
            public AODStyle.AODFrame map(Void aVoid) {
                AODStyle.AODFrame frame = new AODStyle.AODFrame();
                frame.type = AODStyle.AODFrame.FrameSizingType.PARENT;
                return frame;
            }
        });
    }

    private static final Parser<AODStyle.AODFrame> framePropertyParentWithInsetsParser() {
        // Reads parent(h, v). The first value becomes both the left and right insets, and the
        // second becomes both the top and bottom insets. For example, parent(8, 4) gives 8 dp
        // horizontally and 4 dp vertically, converted to pixels.
        return whiteSpace().followedBy(Scanners.string("parent")).followedBy(leftParen()).next(integerWithComma().times(2)).followedBy(rightParen()).map(new Map<List<Integer>, AODStyle.AODFrame>() {
            @Override
            public AODStyle.AODFrame map(List<Integer> integers) {
                AODStyle.AODFrame frame = new AODStyle.AODFrame();
                // Horizontal Insets
                frame.leftInset = new AODStyle.AODFrame.FramePropertySizeNumber();
                frame.leftInset.value = AODStyleEngine.dpToPixel(integers.get(0));
                frame.rightInset = new AODStyle.AODFrame.FramePropertySizeNumber();
                frame.rightInset.value = AODStyleEngine.dpToPixel(integers.get(0));
                // Vertical Insets
                frame.topInset = new AODStyle.AODFrame.FramePropertySizeNumber();
                frame.topInset.value = AODStyleEngine.dpToPixel(integers.get(1));
                frame.bottomInset = new AODStyle.AODFrame.FramePropertySizeNumber();
                frame.bottomInset.value = AODStyleEngine.dpToPixel(integers.get(1));
                frame.type = AODStyle.AODFrame.FrameSizingType.PARENT_WITH_INSETS;
                return frame;
            }
        });
    }

    private static final Parser<AODStyle.AODFrame.FramePropertySizeNumber> framePropertyAutoSize() {
        // AUTO carries no value; only the sizing type is set.
        return whiteSpace().next(Scanners.string("auto")).followedBy(whiteSpace()).map(new Map<Void, AODStyle.AODFrame.FramePropertySizeNumber>() {
            @Override
            public AODStyle.AODFrame.FramePropertySizeNumber map(Void aVoid) {
                AODStyle.AODFrame.FramePropertySizeNumber number = new AODStyle.AODFrame.FramePropertySizeNumber();
                number.sizingType = AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.AUTO;
                return number;
            }
        });
    }

    private static final Parser<AODStyle.AODFrame.FramePropertySizeNumber> framePropertyPixelInteger() {
        // Reads an unsigned integer with an optional px suffix and converts it from dp, so "40"
        // and "40px" give the same size.
        return whiteSpace().next(Scanners.INTEGER).followedBy(Scanners.string("px").optional().followedBy(whiteSpace())).map(new Map<String, AODStyle.AODFrame.FramePropertySizeNumber>() {
            @Override
            public AODStyle.AODFrame.FramePropertySizeNumber map(String s) {
                AODStyle.AODFrame.FramePropertySizeNumber number = new AODStyle.AODFrame.FramePropertySizeNumber();
                number.value = AODStyleEngine.dpToPixel(Integer.parseInt(s));
                number.sizingType = AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.PIXEL;
                return number;
            }
        });
    }

    private static final Parser<AODStyle.AODFrame.FramePropertySizeNumber> framePropertyPercentageInteger() {
        // A percentage keeps its written value with no dp conversion, and the % sign must follow
        // the digits directly.
        return whiteSpace().next(Scanners.INTEGER.followedBy(Scanners.string("%"))).map(new Map<String, AODStyle.AODFrame.FramePropertySizeNumber>() {
            @Override
            public AODStyle.AODFrame.FramePropertySizeNumber map(String s) {
                AODStyle.AODFrame.FramePropertySizeNumber number = new AODStyle.AODFrame.FramePropertySizeNumber();
                number.value = Integer.parseInt(s);
                number.sizingType = AODStyle.AODFrame.FramePropertySizeNumber.SizeNumberType.PERCENT;
                return number;
            }
        });
    }

    private static final Parser<AODStyle.AODFrame.FramePropertySizeNumber> framePropertySizeNumberParser() {
        // Percent is tried before pixel because the pixel form makes px optional. On "50%" the
        // pixel form would succeed after "50" and leave the % unread.
        return framePropertyAutoSize().or(framePropertyPercentageInteger()).or(framePropertyPixelInteger());
    }

    private static final Parser<AODStyle.AODFrame.FramePropertySizeNumber> framePropertySizeInsetsParser() {
        // Reads an inset clause such as .left(8) and tags the parsed number with the side name,
        // which framePropertySizeParser later uses to place it. The number may be auto, a
        // percentage or a pixel value.
        return sequence(
                whiteSpace().followedBy(dot()).next(Scanners.string("top").or(Scanners.string("left")).or(Scanners.string("right")).or(Scanners.string("bottom")).source()),
                leftParen().next(framePropertySizeNumberParser()).followedBy(rightParen()),
                new Map2<String, AODStyle.AODFrame.FramePropertySizeNumber, AODStyle.AODFrame.FramePropertySizeNumber>() {
                    @Override
                    public AODStyle.AODFrame.FramePropertySizeNumber map(String s, AODStyle.AODFrame.FramePropertySizeNumber number) {
                        // The number object produced by the size parser is tagged in place and
                        // returned, not copied.
                        number.insetType = s;
                        return number;
                    }
                });
    }

    private static final Parser<AODStyle.AODFrame> framePropertySizeParser() {
        // Reads size(w, h) followed by zero or more inset clauses. For example, size(100,
        // 50%).left(8).top(4) gives width 100 dp, height 50 percent, left inset 8 dp and top inset
        // 4 dp.
        return sequence(whiteSpace().followedBy(Scanners.string("size")).followedBy(leftParen()).next(
                        framePropertySizeNumberParser()).followedBy(whiteSpace()).followedBy(comma()),
                        framePropertySizeNumberParser().followedBy(rightParen()),
                        framePropertySizeInsetsParser().many(),
                        new Map3<AODStyle.AODFrame.FramePropertySizeNumber, AODStyle.AODFrame.FramePropertySizeNumber, List<AODStyle.AODFrame.FramePropertySizeNumber>, AODStyle.AODFrame>() {
                            @Override
                            public AODStyle.AODFrame map(AODStyle.AODFrame.FramePropertySizeNumber width, AODStyle.AODFrame.FramePropertySizeNumber height, List<AODStyle.AODFrame.FramePropertySizeNumber> insets) {
                                AODStyle.AODFrame frame = new AODStyle.AODFrame();
                                frame.width = width;
                                frame.height = height;
                                frame.type = AODStyle.AODFrame.FrameSizingType.SIZE;
                                // Insets are assigned in written order, so a side given twice
                                // keeps its last value, and sides never mentioned are not
                                // assigned.
                                for (AODStyle.AODFrame.FramePropertySizeNumber n : insets) {
                                    switch(n.insetType) {
                                        case "top":
                                            frame.topInset = n;
                                            break;
                                        case "left":
                                            frame.leftInset = n;
                                            break;
                                        case "right":
                                            frame.rightInset = n;
                                            break;
                                        case "bottom":
                                            frame.bottomInset = n;
                                            break;
                                        default:

                                    }
                                }
                                return frame;
                            }
                        });
    }

    public static final Parser<AODStyle.AODFrame> framePropertyParser() {
        // "parent(h, v)" is tried before the bare "parent", which would match its prefix and leave
        // the insets unparsed.
        return framePropertyRectParser().or(framePropertyParentWithInsetsParser()).or(framePropertyParentParser()).or(framePropertySizeParser());
    }

    public static final Parser<int[]> styleEngineInsetsParserWithDP() {
        // Reads insets(a, b, c, d) and returns the four values converted from dp, in written
        // order. The array always has four entries because times(4) requires exactly four
        // integers.
        return whiteSpace().followedBy(Scanners.string("insets")).followedBy(leftParen()).next(
                integerWithComma().times(4)).followedBy(rightParen()).map(new Map<List<Integer>, int[]>() {
            @Override
            public int[] map(List<Integer> integers) {
                int[] result = new int[integers.size()];
                for (int i = 0; i < integers.size(); i++) {
                    result[i] = AODStyleEngine.dpToPixel(integers.get(i));
                }
                return result;
            }
        });
    }

    public static final Parser<Integer[]> styleEngineInsetsParser() {
        // Uses the same syntax as styleEngineInsetsParserWithDP, but returns the values boxed and
        // as written, with no dp conversion.
        return whiteSpace().followedBy(Scanners.string("insets")).followedBy(leftParen()).next(
                integerWithComma().times(4)).followedBy(rightParen()).map(new Map<List<Integer>, Integer[]>() {
                    @Override
                    public Integer[] map(List<Integer> integers) {
                        Integer[] result = new Integer[integers.size()];
                        for (int i = 0; i < integers.size(); i++) {
                            result[i] = new Integer(integers.get(i));
                        }
                        return result;
                    }
                });
    }

    /**
     * Parsing for color in RGBA
     */
    private static final Parser<AODStyle.AODColor> styleEngineRGBAParser() {
        return whiteSpace().followedBy(Scanners.string("rgba")).followedBy(leftParen()).next(
                decimalWithComma().times(4)
        ).followedBy(rightParen()).map(new Map<List<Double>, AODStyle.AODColor>() {
            @Override
            public AODStyle.AODColor map(List<Double> doubles) {
                AODStyle.AODColor color = new AODStyle.AODColor();
                Double[] result = new Double[doubles.size()];
                doubles.toArray(result);
                // Channels are read as decimals in the order red, green, blue, alpha. Red, green
                // and blue are truncated to int, and alpha is a fraction scaled by 255. For
                // example, rgba(255, 128, 0, 0.5) gives alpha 127, red 255, green 128 and blue 0.
                color.setColorCode(Color.argb((int) (result[3] * 255), (int) (double) result[0], (int) (double) result[1], (int) (double) result[2]));
                return color;
            }
        });
    }

    /**
     * Parsing for color in RGB
     */
    private static final Parser<AODStyle.AODColor> styleEngineRGBParser() {
        return whiteSpace().followedBy(Scanners.string("rgb")).followedBy(leftParen()).next(
                integerWithComma().times(3)
        ).followedBy(rightParen()).map(new Map<List<Integer>, AODStyle.AODColor>() {
            @Override
            public AODStyle.AODColor map(List<Integer> integers) {
                AODStyle.AODColor color = new AODStyle.AODColor();
                Integer[] result = new Integer[integers.size()];
                integers.toArray(result);
                // The integers go straight to Color.rgb, which produces a fully opaque colour.
                color.setColorCode(Color.rgb(result[0], result[1], result[2]));
                return color;
            }
        });
    }

    /**
     * Parsing for color in HEX
     */
    private static final Parser<AODStyle.AODColor> styleEngineHexParser() {
        // The colour text runs from "#" up to the next space, comma or closing parenthesis. It is
        // then handed to Color.parseColor, which throws IllegalArgumentException for a string it
        // cannot read.
        return sequence(whiteSpace().next(Scanners.string("#")), Scanners.notAmong(" ,)").many().source().followedBy(whiteSpace()))
                .map(new Map<String, AODStyle.AODColor>() {
            @Override
            public AODStyle.AODColor map(String s) {

                AODStyle.AODColor color = new AODStyle.AODColor();
                // The "#" matched by the first scanner is not part of s, so it is added back
                // before parsing.
                color.setColorCode(Color.parseColor("#" + s));
                return color;
            }
        });
    }

    /**
     * Parsing for color names. Includes basic colors, and clear.
     */
    private static final Parser<AODStyle.AODColor> styleEngineColorNameParser() {
        // The or() chain takes the first alternative that matches. Any new name that begins with
        // an existing one must therefore be listed before it, although none of the current names
        // is a prefix of another.
        return whiteSpace().next(
                Scanners.string("red").or(Scanners.string("blue")).or(Scanners.string("green"))
                        .or(Scanners.string("black")).or(Scanners.string("white")).or(Scanners.string("gray"))
                        .or(Scanners.string("cyan")).or(Scanners.string("magenta")).or(Scanners.string("yellow"))
                        .or(Scanners.string("lightgray")).or(Scanners.string("darkgrey")).or(Scanners.string("aqua"))
                        .or(Scanners.string("fuchsia")).or(Scanners.string("lime")).or(Scanners.string("maroon"))
                        .or(Scanners.string("navy")).or(Scanners.string("olive")).or(Scanners.string("purple"))
                        .or(Scanners.string("silver")).or(Scanners.string("teal")).or(Scanners.string("clear"))
                        .source()
        ).followedBy(whiteSpace()).map(new Map<String, AODStyle.AODColor>() {
            @Override
            public AODStyle.AODColor map(String s) {
                AODStyle.AODColor color = new AODStyle.AODColor();
                // "clear" maps to AODColor.CLEAR_COLOR, and every other listed name is handed to
                // Color.parseColor.
                if (s.contains("clear")) {
                    color.setColorCode(AODStyle.AODColor.CLEAR_COLOR);
                } else {
                    color.setColorCode(Color.parseColor(s));
                }
                return color;
            }
        });
    }

    public static final Parser<AODStyle.AODColor> styleEngineColorParser() {
        // Tries the rgba, rgb, hex and named forms in turn. The gradient parser reuses this for
        // both of its end colours.
        return styleEngineRGBAParser().or(styleEngineRGBParser()).or(styleEngineHexParser()).or(styleEngineColorNameParser());
    }

    public static final Parser<AODStyle.AODColor> styleEngineGradientParser() {
        // Reads gradient(from, to), where each colour may be in any form that
        // styleEngineColorParser accepts, for example gradient(#FFFFFF, black).
        return sequence(
                whiteSpace().followedBy(Scanners.string("gradient")).followedBy(leftParen()).next(styleEngineColorParser()).followedBy(comma()),
                styleEngineColorParser().followedBy(rightParen()),
                new Map2<AODStyle.AODColor, AODStyle.AODColor, AODStyle.AODColor>() {
                    @Override
                    public AODStyle.AODColor map(AODStyle.AODColor from, AODStyle.AODColor to) {
                        AODStyle.AODColor color = new AODStyle.AODColor();
                        int[] values = {from.getColorCode(),to.getColorCode()};
                        // The resulting AODColor carries only a top-to-bottom GradientDrawable
                        // running from the first colour to the second. No plain colour code is set
                        // on it here.
                        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, values);

                        color.setGradientColor(drawable);

                        return color;
                    }
                });
    }

    // region GridViewTrackSize Parsers
    private static final Parser<AODGridTrackSizeCalculator.AODGridTrack> gridviewPixelInteger() {
        // Pixel tracks need the px suffix and are converted from dp, while percentage and fr
        // tracks keep their written values.
        return whiteSpace().next(Scanners.INTEGER.followedBy(Scanners.string("px"))).map(new Map<String, AODGridTrackSizeCalculator.AODGridTrack>() {
            @Override
            public AODGridTrackSizeCalculator.AODGridTrack map(String s) {
                return new AODGridTrackSizeCalculator.AODGridTrack(AODStyleEngine.dpToPixel(Float.parseFloat(s)), AODGridTrackSizeCalculator.AODGridTrackType.PIXEL());
            }
        });
    }

    private static final Parser<AODGridTrackSizeCalculator.AODGridTrack> gridviewPercentageInteger() {
        return whiteSpace().next(Scanners.INTEGER.followedBy(Scanners.string("%"))).map(new Map<String, AODGridTrackSizeCalculator.AODGridTrack>() {
            @Override
            public AODGridTrackSizeCalculator.AODGridTrack map(String s) {
                return new AODGridTrackSizeCalculator.AODGridTrack(Float.parseFloat(s), AODGridTrackSizeCalculator.AODGridTrackType.PERCENT());
            }
        });
    }

    private static final Parser<AODGridTrackSizeCalculator.AODGridTrack> flex() {
        // Fraction tracks read the number with Scanners.DECIMAL, so "1.5fr" is accepted, whereas
        // the px and % forms take only integers.
        return whiteSpace().next(Scanners.DECIMAL.followedBy(Scanners.string("fr"))).map(new Map<String, AODGridTrackSizeCalculator.AODGridTrack>() {
            @Override
            public AODGridTrackSizeCalculator.AODGridTrack map(String s) {
                return new AODGridTrackSizeCalculator.AODGridTrack(Float.parseFloat(s), AODGridTrackSizeCalculator.AODGridTrackType.FR());
            }
        });
    }

    private static final Parser<AODGridTrackSizeCalculator.AODGridTrack> singleTrackSize() {
        // A track such as "1fr" fails the px form after its digits, then fails the % form, and
        // only then does flex() match it.
        return whiteSpace().next(
                gridviewPixelInteger().or(gridviewPercentageInteger()).or(flex())
        );
    }

    public static final Parser<AODGridTrackSizeCalculator.AODGridTrack[]> trackParser() {
        // Reads a space-separated list of tracks; for example, "100px 25% 1fr" gives three tracks.
        // many() accepts zero tracks, so empty input yields an empty array.
        return whiteSpace().next(
                singleTrackSize()).many().map(new Map<List<AODGridTrackSizeCalculator.AODGridTrack>, AODGridTrackSizeCalculator.AODGridTrack[]>() {
            @Override
            public AODGridTrackSizeCalculator.AODGridTrack[] map(List<AODGridTrackSizeCalculator.AODGridTrack> aodGridTracks) {
                AODGridTrackSizeCalculator.AODGridTrack[] result = new AODGridTrackSizeCalculator.AODGridTrack[aodGridTracks.size()];
                return aodGridTracks.toArray(result);
            }
        });
    }
    //endregion GridViewTrackSize Parsers

    //region Cassowary Constraint Parsers

    private static final Parser<String> cassowaryAttributesForLeftOperand() {
        // Lists the attribute names allowed on the left side of a constraint. Unlike the right
        // side, this side accepts no margins, intrinsicHeight or WithinMargins forms.
        return whiteSpace().next(
                Scanners.string("top").or(Scanners.string("bottom")).or(Scanners.string("left")).or(Scanners.string("right"))
                        .or(Scanners.string("leading")).or(Scanners.string("trailing")).or(Scanners.string("width")).or(Scanners.string("height"))
                        .or(Scanners.string("centerX")).or(Scanners.string("centerY"))
        ).source().followedBy(whiteSpace());
    }

    private static final Parser<String> cassowaryAttributesForRightOperand() {
        // Longer names come before their prefixes, such as leftMargin before left and
        // centerXWithinMargins before centerX. Otherwise or(), which takes the first match, would
        // stop at the shorter name and leave the rest unread.
        return whiteSpace().next(
                Scanners.string("leftMargin").or(Scanners.string("rightMargin")).or(Scanners.string("topMargin"))
                        .or(Scanners.string("bottomMargin")).or(Scanners.string("leadingMargin")).or(Scanners.string("trailingMargin"))
                        .or(Scanners.string("bottom")).or(Scanners.string("left")).or(Scanners.string("right"))
                        .or(Scanners.string("top")).or(Scanners.string("leading")).or(Scanners.string("trailing"))
                        .or(Scanners.string("width")).or(Scanners.string("height"))
                        .or(Scanners.string("centerXWithinMargins")).or(Scanners.string("centerYWithinMargins"))
                        .or(Scanners.string("centerX")).or(Scanners.string("centerY")).or(Scanners.string("intrinsicHeight"))
        ).source().followedBy(whiteSpace());
    }

    private static final Parser<String> cassowaryLeftOperand() {
        // Produces "view.attribute" text such as "label.leading", kept exactly as written with no
        // renaming.
        return sequence(
                Scanners.IDENTIFIER.followedBy(dot()),
                cassowaryAttributesForLeftOperand(),
                new Map2<String, String, String>() {
                    @Override
                    public String map(String s, String s2) {
                        return s + "." + s2;
                    }
                });
    }

    public static final Parser<RelationalOperator> cassowaryConstraintOperator() {
        // "==" is tried before "=", which would otherwise match only its first character. "<=" and
        // "<" both become OP_LE, and ">=" and ">" both become OP_GE, so strict comparisons are
        // treated as inclusive. "==" and "=" fall through to OP_EQ.
        return whiteSpace().next(
                Scanners.string("==").or(Scanners.string("=")).or(Scanners.string("<=")).or(Scanners.string(">=").or(Scanners.string("<").or(Scanners.string(">"))))
        ).source().followedBy(whiteSpace()).map(new Map<String, RelationalOperator>() {
            @Override
            public RelationalOperator map(String s) {
                if (s.equals("<=") || s.equals("<")) {
                    return RelationalOperator.OP_LE;
                } else if (s.equals(">=") || s.equals(">")) {
                    return RelationalOperator.OP_GE;
                } else {
                    return RelationalOperator.OP_EQ;
                }
            }
        });
    }

    private static final Parser<String> cassowaryRightOperand() {
        return sequence(
                Scanners.IDENTIFIER.followedBy(dot()),
                cassowaryAttributesForRightOperand(),
                new Map2<String, String, String>() {
                    @Override
                    public String map(String s, String s2) {
                        // The view named "super" is rewritten as "container". Its margins and
                        // edges return at once, with leading and trailing folded into left and
                        // right, so super.trailingMargin becomes container.rightMargin. Other
                        // attributes, such as width, fall through and give container.width.
                        String superViewName = "super";
                        if (s.equals(superViewName)) {
                            // super view attributes map to the container
                            if (s2.equals("leftMargin") || s2.equals("leadingMargin")) {
                                return "container.leftMargin";
                            } else if (s2.equals("topMargin")) {
                                return "container.topMargin";
                            } else if (s2.equals("bottomMargin")) {
                                return "container.bottomMargin";
                            } else if (s2.equals("rightMargin") || s2.equals("trailingMargin")) {
                                return "container.rightMargin";
                            } else if (s2.equals("left") || s2.equals("leading")) {
                                return "container.left";
                            } else if (s2.equals("right") || s2.equals("trailing")) {
                                return "container.right";
                            } else if (s2.equals("top")) {
                                return "container.top";
                            } else if (s2.equals("bottom")) {
                                return "container.bottom";
                            }
                            s = "container";
                        }

                        // Leading and trailing are stored as left and right for every view, so
                        // button.trailing becomes button.right.
                        if (s2.equals("leading")) {
                            s2 = "left";
                        } else if (s2.equals("trailing")) {
                            s2 = "right";
                        }

                        return s + "." + s2;
                    }
                });
    }

    private static final Parser<String[]> cassowaryMultiplier(final HashMap<String, Variable> additionalVariables) {
        // Reads a * or / followed by a number or an identifier, and returns {operator, operand,
        // tag}. The tag is "constant" unless the operand is non-numeric and is a key of
        // additionalVariables, in which case the tag is the variable name.
        return sequence(
                whiteSpace().next(Scanners.string("*").or(Scanners.string("/"))).source().followedBy(whiteSpace()),
                whiteSpace().next(Scanners.DECIMAL.or(Scanners.IDENTIFIER)).followedBy(whiteSpace()),
                new Map2<String, String, String[]>() {
                    @Override
                    public String[] map(String s, String s2) {
                        String[] result = new String[3];
                        result[2] = "constant";
                        // An identifier that is missing from the map keeps the "constant" tag.
                        // cassowaryExpressionParser then calls Double.parseDouble on it, which
                        // throws NumberFormatException.
                        if (!s2.matches("-?\\d+(\\.\\d+)?")) {
                            if (additionalVariables.containsKey(s2)) {
                                result[2] = s2;
                            }
                        }
                        result[0] = s;
                        result[1] = s2;
                        return result;
                    }
                });
    }

    /**
     * Parsing for constant expressions. Allowing two formats: immediate number or the name of an additional variable
     */
    private static final Parser<String[]> cassowaryConstant(final HashMap<String, Variable> additionalVariables) {
        // Applies the same tagging as cassowaryMultiplier, but the leading sign is optional. The
        // sign comes back as its source text: "+", "-", or an empty string when no sign is
        // written.
        return sequence(
                whiteSpace().next(Scanners.string("+").or(Scanners.string("-"))).optional().source().followedBy(whiteSpace()),
                whiteSpace().next(Scanners.DECIMAL.or(Scanners.IDENTIFIER)).followedBy(whiteSpace()),
                new Map2<String, String, String[]>() {
                    @Override
                    public String[] map(String s, String s2) {
                        String[] result = new String[3];
                        result[2] = "constant";
                        if (!s2.matches("-?\\d+(\\.\\d+)?")) {
                            if (additionalVariables.containsKey(s2)) {
                                result[2] = s2;
                            }
                        }
                        result[0] = s;
                        result[1] = s2;
                        return result;
                    }
                });
    }

    public static final Parser<Double> cassowaryStrength() {
        // The returned text covers the whole match, including the @ sign and any spaces before it,
        // and is compared exactly with "@weak" and "@medium". Any other text, including "@strong"
        // or a weak strength written with extra spaces, maps to Strength.STRONG.
        return whiteSpace().followedBy(Scanners.string("@")).followedBy(whiteSpace()).next(
                Scanners.string("strong").or(Scanners.string("medium")).or(Scanners.string("weak"))
        ).source().followedBy(whiteSpace()).map(new Map<String,Double>() {
            @Override
            public Double map(String s) {
                if (s.equals("@weak")) {
                    return Strength.WEAK;
                } else if (s.equals("@medium")) {
                    return Strength.MEDIUM;
                } else {
                    return Strength.STRONG;
                }
            }
        });
    }
    //endregion


    public static final Parser<Expression> cassowaryExpressionParser(final KiwiVariableResolver variableResolver, final View superView, final HashMap<String, Variable> customVariables) {
        // Reads an optional operand, an optional * or / factor and an optional + or - constant,
        // and builds a kiwi Expression from them. For example, "super.width * 0.5 + 8" resolves
        // container.width, multiplies it by 0.5 and adds dpToPixel(8). Input with none of the
        // three parts gives null.
        return sequence(
                cassowaryRightOperand().optional(),
                cassowaryMultiplier(customVariables).optional(),
                cassowaryConstant(customVariables).optional(),
                new Map3<String, String[], String[], Expression>() {
                    @Override
                    public Expression map(String s, String[] s2, String[] s3) {
                        Expression result = null;
                        if (s != null) {
                            // An operand is first offered to resolveConstant, and only when that
                            // returns null is it resolved through resolveVariable with superView.
                            result = variableResolver.resolveConstant(s);
                            if (result == null) {
                                result = new Expression(new Term(variableResolver.resolveVariable(s, superView)));
                            }
                        }
                        if (s2 != null) {
                            Expression m;
                            if (s2[2].equals("constant")) {
                                // A numeric factor is used exactly as written, whereas a numeric
                                // constant below is converted from dp.
                                m = new Expression(Double.parseDouble(s2[1]));
                            } else {
                                m = new Expression(new Term(variableResolver.resolveVariable(s2[1], superView)));
                            }
                            if (s2[0].equals("*")) {
                                result = Symbolics.multiply(result, m);
                            } else if (s2[0].equals("/")) {
                                result = Symbolics.divide(result, m);
                            }

                        }

                        if (s3 != null) {
                            Expression m;
                            if (s3[2].equals("constant")) {
                                // A numeric constant goes through dpToPixel, so "+ 8" adds 8 dp
                                // expressed in pixels, while a named variable is used without
                                // conversion.
                                m = new Expression(AODStyleEngine.dpToPixel((float) Double.parseDouble(s3[1])));
                            } else {
                                m = new Expression(new Term(variableResolver.resolveVariable(s3[1], superView)));
                            }

                            // The sign text is compared exactly. A constant with no sign yields an
                            // empty string; it becomes the whole expression when nothing precedes
                            // it, otherwise no constant is added.
                            if (s3[0].equals("+")) {
                                result = Symbolics.add(result, m);
                            } else if (s3[0].equals("-")) {
                                result = Symbolics.subtract(result, m);
                            } else if (s3[0].isEmpty() && result == null) {
                                result = m;
                            }
                        }
                        return result;
                    }
                });
    }

    private static final Parser<String[]> builtinFont() {
        // Reads a font name, either a single-quoted string kept with its quotes or a run of
        // non-space characters, then an optional comma and an integer size. Commas are stripped
        // from the name, so "Helvetica, 14" gives {"Helvetica", "14"}.
        return sequence(whiteSpace().next(Scanners.SINGLE_QUOTE_STRING.source().followedBy(whiteSpace()).or(notWhiteSpace().followedBy(whiteSpace()))), comma().optional().next(integer()),
                new Map2<String,Integer,String[]>() {
                    @Override
                    public String[] map(String s, Integer integer) {
                        String[] result = {s.replace(",",""),integer.toString()};
                        return result;
                    }
                });
    }

    private static final Parser<String[]> webFont() {
        // Reads webfont('source', name, size) and returns {name, size, source}, removing quotes
        // from the source only. Indexes 0 and 1 follow builtinFont's layout, and only this form
        // fills index 2.
        return sequence(
                whiteSpace().followedBy(Scanners.string("webfont(").followedBy(whiteSpace())).next(Scanners.SINGLE_QUOTE_STRING.source()),
                comma().next(builtinFont()).followedBy(rightParen()), new Map2<String,String[],String[]>() {
                    @Override
                    public String[] map(String s, String[] strings) {
                        String[] result = {strings[0],strings[1],s.replace("'","")};
                        return result;
                    }
                });
    }

    public static final Parser<String[]> fontParser() {
        // Built-in fonts are tried first. For webfont('a', 'B', 12), the built-in form fails at
        // the size, and the webFont alternative is then tried.
        return builtinFont().or(webFont());
    }


    private static final Parser<List<AODStyle.Condition>> styleDefaultConditionParser() {
        // A bare "style" yields a one-element list holding DEFAULT.
        return Scanners.string("style").map(new Map<Void, List<AODStyle.Condition>>() {
            @Override
            public List<AODStyle.Condition> map(Void aVoid) {
                List<AODStyle.Condition> list = new ArrayList<>();
                list.add(AODStyle.Condition.DEFAULT);
                return list;
            }
        });
    }

    private static final Parser<AODStyle.Condition> styleNonDefaultConditionParser() {
        // A condition name may be followed by a comma. No spaces are skipped before a name, so any
        // space inside the brackets must come right after the [ or after a comma.
        return Scanners.string("android").or(Scanners.string("ios")).or(Scanners.string("portrait")).or(
                Scanners.string("landscape")).or(Scanners.string("highlighted")).or(Scanners.string("phone")).or(
                Scanners.string("tablet")).or(Scanners.string("selected")).or(Scanners.string("expanded")).source().followedBy(
                comma().optional()
        ).map(new Map<String, AODStyle.Condition>() {
            @Override
            public AODStyle.Condition map(String s) {
                AODStyle.Condition condition;
                switch (s) {
                    case "android":
                        condition = AODStyle.Condition.ANDROID;
                        break;
                    case "ios":
                        condition = AODStyle.Condition.IOS;
                        break;
                    case "portrait":
                        condition = AODStyle.Condition.PORTRAIT;
                        break;
                    case "landscape":
                        condition = AODStyle.Condition.LANDSCAPE;
                        break;
                    case "highlighted":
                        condition = AODStyle.Condition.HIGHLIGHTED;
                        break;
                    case "selected":
                        condition = AODStyle.Condition.SELECTED;
                        break;
                    case "phone":
                        condition = AODStyle.Condition.PHONE;
                        break;
                    case "tablet":
                        condition = AODStyle.Condition.TABLET;
                        break;
                    case "expanded":
                        condition = AODStyle.Condition.EXPANDED;
                        break;
                    default:
                        condition = AODStyle.Condition.IOS;

                }
                return condition;
            }
        });
    }

    private static final Parser<List<AODStyle.Condition>> styleNonDefaultMultipleConditionParser() {
        // Reads style[...] holding zero or more conditions, so "style[]" gives an empty list.
        return Scanners.string("style").followedBy(leftBracket()).next(styleNonDefaultConditionParser().many()).followedBy(whiteSpace()).followedBy(rightBracket()).map(new Map<List<AODStyle.Condition>, List<AODStyle.Condition>>() {
            @Override
            public List<AODStyle.Condition> map(List<AODStyle.Condition> st) {
                return st;
            }
        });
    }

    public static final Parser<HashSet<AODStyle.Condition>> styleConditionParser() {
        // The bracketed form must be tried first, because the bare "style" parser would succeed on
        // the start of "style[phone]" and leave the brackets unread. Duplicates collapse in the
        // HashSet, so style[phone, phone] gives {PHONE}.
        return styleNonDefaultMultipleConditionParser().or(styleDefaultConditionParser()).map(new Map<List<AODStyle.Condition>, HashSet<AODStyle.Condition>>() {
            @Override
            public HashSet<AODStyle.Condition> map(List<AODStyle.Condition> st) {
                HashSet<AODStyle.Condition> set = new HashSet<>();
                for (AODStyle.Condition cd : st) {
                    set.add(cd);
                }
                return set;
            }
        });
    }

    public static final Parser<String> styleInputViewKeyboardTypeParser() {
        // Returns only the matched keyword, without surrounding spaces, because source() wraps
        // just the alternatives.
        return whiteSpace().next(Scanners.string("default").or(Scanners.string("numberPad")).or(Scanners.string("emailAddress")).or(
                Scanners.string("password")).source()).followedBy(whiteSpace());
    }

    public static final Parser<int[]> styleShadowOffsetParser() {
         // Reads size(x, y) into {x, y} exactly as written, with no dp conversion. Negative values
         // pass through integer()'s sign handling.
         return sequence(whiteSpace().next(Scanners.string("size")).followedBy(leftParen()).next(integerWithComma()),
                 integer().followedBy(rightParen()), new Map2<Integer, Integer, int[]>() {
                     @Override
                     public int[] map(Integer integer, Integer integer2) {
                         return new int[]{integer,integer2};
                     }
                 });
    }
}
