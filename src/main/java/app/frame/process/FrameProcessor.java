/*
 * Turns raw received packets into image frames and builds the control blocks sent back with each
 * outgoing frame. onFrameReceived parses a packet, picks a decoder by frame type (a plain
 * ImageFrame for types 0 and 1, a signed filter chain for 5, an unsigned filter chain for 6, a
 * line/curve decode for 7), fits the image with CurveFitter and passes the result to
 * frameListener. For outgoing frames, getFrameWithHeaders adds a 16-byte 'X' block from
 * headerParams and a 'Y' block from settingParams; each is built only on every fifth step, and
 * only while its dirty flag is set. syncSettings fills both parameter sets from values saved in
 * ScanData, and applyHeaderBits packs mode, level and frame type into the base header using hold
 * counters. The filter chains keep their history across frames in the shared FilterConfig.
 */
package app.frame.process;

/**
 * Most methods cast state to ScanData, so state must be a ScanData instance whenever they run.
 */
public class FrameProcessor extends CodecBase {

    /**
     * Serialized by buildHeaderBlock into the 'X' block; any setter here that changes a field also
     * sets its dirty flag so the block is queued for the next fifth step.
     */
    public ParamCodec headerParams = new ParamCodec();
    /**
     * Serialized by buildSettingsBlock into the 'Y' block, with the same dirty-flag handshake as
     * headerParams.
     */
    public SettingParams settingParams = new SettingParams();

    // 头部信息
    public int levelHoldCount, sentLevel, reportedLevel, modeHoldCount, sentMode = 0;

    /**
     * Optional; when set it remaps the parsed image and, in the type 5 and 6 decoders, the line
     * data for the current first/last line pair.
     */
    public ProbeCallback probeCallback;

    /**
     * Dereferenced without a null check by decodeMedianFrame and filterFrame, so it must be
     * assigned before type 5 or 6 frames arrive; it also carries their per-frame history.
     */
    public FilterConfig filterConfig;

    /**
     * Counts only packets that parsed with a result of 2 or more; reset with receivedCount by
     * onSessionState(false).
     */
    public int validFrameCount = 0;
    /**
     * Counts every call to onFrameReceived, including packets dropped while paused or unparseable.
     */
    public int receivedCount = 0;

    /**
     * Drops the frame at any failed check, so the listener sees only frames that parsed, decoded
     * and matched the image dimensions; for type 1 it sees FrameFactory's converted form.
     */
    @Override
    public void onFrameReceived(byte[] b) {

        // Incremented before the pause check, so the gap between this and validFrameCount includes
        // paused and rejected packets.
        receivedCount++;
        if (!isPaused()) {

            int result = packetParser.parse(b);
            // A parse result below 2 drops the packet; flags, image and line data are read from
            // the parser only after this check.
            if (result < 2) {
                return;
            }

            validFrameCount++;

            byte flags = packetParser.flags;
            byte[] image = packetParser.getImageData();
            byte[] lineData = packetParser.getLineData();
            // Mapping happens before line processing and curve fitting, so both work on the mapped
            // image.
            if (this.probeCallback != null) {
                image = this.probeCallback.mapImage(image);
            }

            int type = getFrameType();
            if (this.lineProcessor != null) {
                // Only packets with the high flag bit set go through the line processor; the
                // channel comes from those flags.
                if ((flags & 0x80) != 0) {
                    int channel = ((ScanData) state).getChannelIndex(flags);

                    int direction = ((ScanData) state).getDirection(channel);
                    // The sign of the channel direction becomes a code: positive gives 2, negative
                    // gives 1, zero stays 0.
                    int directionCode = 0;
                    if (direction > 0) {
                        directionCode = 2;
                    } else if (direction < 0) {
                        directionCode = 1;
                    }

                    int mode = getMode();
                    image = this.lineProcessor.process(image, directionCode, mode);
                }
                // A null from the line processor drops the frame; without a line processor the
                // image is never null-checked here.
                if (image == null) {
                    return;
                }
            }

            // Logging is switched per frame, so it stays on only while type 7 frames keep
            // arriving.
            if (7 == type) {
                Logger.instance.setEnabled(true);
            } else {
                Logger.instance.setEnabled(false);
            }

            BaseFrame frame;
            ImageFrame imageFrame;

            // Types 0 and 1 need no line data but drop a packet whose parse result is 3; every
            // other type needs line data.
            if (type == 0 || type == 1) {
                if (result == 3) {
                    return;
                }

                imageFrame = new ImageFrame();

            } else {
                if (lineData == null) {
                    return;
                }

                // Only types 5, 6 and 7 have decoders; any other type ends here without a frame.
                if (5 == getFrameType()) {
                    imageFrame = decodeMedianFrame(lineData, image);

                } else if (6 == getFrameType()) {
                    imageFrame = filterFrame(lineData, image);

                } else if (7 == getFrameType()) {
                    imageFrame = decodeCompressedFrame(packetParser.getLineData());

                } else {
                    return;
                }
            }
            frame = imageFrame;

            // Falls back to the base state when ScanData supplies no separate image state.
            ImageState imageState = ((ScanData) state).getImageState();
            if (imageState == null) {
                imageState = state;
            }

            frame.sequence = packetParser.sequence;
            frame.imageState = imageState;
            frame.mode = getMode();
            frame.level = getRawLevel();
            // Masked so the byte field is stored as 0..255 rather than a negative int.
            frame.depthIndex = headerParams.depthIndex & 255;

            imageFrame.row = this.rowSelector.row;

            imageFrame.gain = getFrameGain();
            imageFrame.offset = getFrameOffset();
            imageFrame.curveLevel = this.curveLevel;

            // Width and height must be positive and their product must equal the image length; a
            // 128 by 64 image must hold exactly 8192 bytes, or the frame is dropped.
            ImageState.Dimensions dim = imageState.dimensions;
            if (dim.width <= 0 || dim.height <= 0) {
                return;
            }
            if (dim.width * dim.height != image.length) {
                return;
            }

            // CurveFitter is a shared instance, so its level and scale are set right before every
            // fit; fitting first would reuse the previous frame's settings.
            CurveFitter curveFitter = CurveFitter.getInstance();
            curveFitter.setLevel(imageFrame.curveLevel);
            curveFitter.setScale(getCurveScale());
            dim = imageState.dimensions;
            frame.imageData = curveFitter.fit(image, dim.width, dim.height);


            // Only frame type 1 (B/M) goes through FrameFactory.convert, which can drop the frame by
            // returning null.
            if (this.frameType == 1) {

                // The marker index goes with the frame into the conversion; a null result drops
                // the frame.
                FrameInfo bmFrame = FrameFactory.convert(frame, this.markerIndex);
                if (bmFrame == null) {
                    return;
                }

                // With no listener the frame is discarded after all decoding work.
                if (this.frameListener == null) {
                    return;
                }
                this.frameListener.onFrame(bmFrame);

            } else {
                if (this.frameListener == null) {
                    return;
                }
                this.frameListener.onFrame(frame);
            }
        }
    }

    /**
     * Runs the base handling first, then looks only at headers whose first byte is 'Z' and second
     * is -91.
     */
    @Override
    public void onHeaderReceived(byte[] b) {
        super.onHeaderReceived(b);
        if (b.length >= 4 && b[0] == 'Z' && b[1] == -91) {
            // Keeps the low seven bits of byte 3 as the device-reported level; 0xC8 gives 200 &
            // 127 = 72.
            reportedLevel = b[3] & 127;
        }
    }

    /**
     * Clamps to 0..3 because applyHeaderBits sends the mode in two bits, then holds it for 8
     * header builds before the device's mode is followed again.
     */
    @Override
    public void setMode(int n) {
        if (n < 0) {
            n = 0;
        } else if (n > 3) {
            n = 3;
        }

        super.setMode(n);
        sentMode = n;
        modeHoldCount = 8;
    }

    /**
     * Returns the level last reported by the device, not the one passed to setLevel.
     */
    @Override
    public int getRawLevel() {
        return reportedLevel;
    }

    /**
     * Masked so range indices above 127 are not read as negative.
     */
    public int getRangeIndex() {
        return settingParams.rangeIndex & 255;
    }

    /**
     * Everything except the final super call runs only for a global sync; values are clamped,
     * written into headerParams or settingParams and mirrored back into ScanData.
     */
    @Override
    public void syncSettings(boolean global) {
        if (global) {
            // These are the saved values, read before any clamping below.
            int startRow = ((ScanData) state).getSavedRangeStart();
            int rangeLength = ((ScanData) state).getSavedRangeLength();
            int leftCol = ((ScanData) state).getSavedFirstLine();
            int rightCol = ((ScanData) state).getSavedLastLine();
            int sensitivity = ((ScanData) state).getSavedSensitivity();
            int paletteIndex = ((ScanData) state).getSavedPaletteIndex();

            int depthIndex = ((ScanData) state).getSavedDepthIndex();
            int filterIndex = ((ScanData) state).getSavedFilterIndex();
            int speedIndex = ((ScanData) state).getSavedSpeedIndex();

            int minStart = ((ScanData) state).getMinRangeStart();
            int minLength = ((ScanData) state).getMinRangeLength();
            int maxLength = ((ScanData) state).getMaxRangeLength();
            // The start only has a lower bound; the length is pulled into the min..max range.
            if (startRow < minStart) {
                startRow = minStart;
            }
            if (rangeLength < minLength) {
                rangeLength = minLength;
            } else if (rangeLength > maxLength) {
                rangeLength = maxLength;
            }

            // The whole range update is skipped when the range would reach the image height; with
            // height 512, start 400 and length 120 the sum is 520, so neither the header nor
            // ScanData changes.
            if (startRow + rangeLength < state.dimensions.height) {
                // Stored halved to fit one byte and doubled again by the decoders, so an odd start
                // loses one: 201 becomes 100 and reads back as 200.
                headerParams.rangeStart = (byte)((startRow / 2) & 255);
                headerParams.dirty = true;
                headerParams.rangeLength = (byte)((rangeLength / 2) & 255);
                headerParams.dirty = true;

                int mode = getMode();

                float linePitch = state.getLinePitch(mode);
                // Depth at the centre of the range; with pitch 0.5, start 100 and length 60 this
                // is (100 + 30) * 0.5 = 65.
                float d = linePitch * (startRow + rangeLength / 2);

                int depthCount = ((ScanData) state).getDepthCount();
                int e;
                int minIndex = 0;
                float minE = 1000000f;
                // Picks the depth closest to that centre; ties keep the earlier index, and with no
                // depths the index stays 0.
                for (e = 0; e < depthCount; e++) {
                    float p = ((ScanData) state).getDepth(e);
                    float xx = Math.abs(p - d);
                    if (xx < minE) {
                        minE = xx;
                        minIndex = e;
                    }
                }

                // The header and state depth index set here are written again further down from
                // the saved depth index, while the row index chosen below keeps this range.
                headerParams.depthIndex = (byte)(minIndex & 255);
                headerParams.dirty = true;

                ((ScanData) state).setDepthIndex(minIndex);
                // Row index is chosen from the same range centre, scaled by the current mode's
                // pitch.
                int n = nearestAverageRowIndex(startRow, rangeLength);
                setRowIndex(n);
                ((ScanData) state).setRangeStart(startRow);
                ((ScanData) state).setRangeLength(rangeLength);
            }

            // The decoders read firstLine and lastLine under the same lock, so they never see one
            // line updated without the other.
            synchronized (this) {
                // The pair is accepted only with leftCol ≥ 0, rightCol < width - 1, rightCol >
                // leftCol and 16..64 lines; 10..40 (31 lines) passes, 10..20 (11 lines) is
                // rejected and the old pair stays.
                if (leftCol >= 0 && rightCol < state.dimensions.width - 1 && rightCol > leftCol) {
                    int colCount = rightCol - leftCol + 1;
                    if (colCount >= 16 && colCount <= 64) {
                        headerParams.firstLine = (byte)(leftCol & 255);
                        headerParams.dirty = true;
                        headerParams.lastLine = (byte)(rightCol & 255);
                        headerParams.dirty = true;

                        ((ScanData) state).setFirstLine(leftCol);
                        ((ScanData) state).setLastLine(rightCol);
                    }
                }
            }

            // Clamped to 0..100 before it goes into the one-byte header field and ScanData.
            if (sensitivity < 0) {
                sensitivity = 0;
            } else if (sensitivity > 100) {
                sensitivity = 100;
            }
            headerParams.sensitivity = (byte)(sensitivity & 255);
            headerParams.dirty = true;
            ((ScanData) state).setSensitivity(sensitivity);

            // Only indices at or past the palette count are reset to 0.
            if (paletteIndex >= ((ScanData) state).getPaletteCount()) {
                paletteIndex = 0;
            }

            headerParams.paletteIndex = (byte)(paletteIndex & 255);
            headerParams.dirty = true;
            ((ScanData) state).setPaletteIndex(paletteIndex);

            // Depth, filter and speed indices are copied from the saved values without range
            // checks, keeping only their low 8 bits in the header.
            headerParams.depthIndex = (byte)(depthIndex & 255);
            headerParams.dirty = true;
            ((ScanData) state).setDepthIndex(depthIndex);

            headerParams.filterIndex = (byte)(filterIndex & 255);
            headerParams.dirty = true;
            ((ScanData) state).setFilterIndex(filterIndex);

            headerParams.speedIndex = (byte)(speedIndex & 255);
            headerParams.dirty = true;
            ((ScanData) state).setSpeedIndex(speedIndex);

            int depth = ((ScanData) state).getSavedDepth();
            int thicknessIndex = ((ScanData) state).getSavedThicknessIndex();
            int channel = ((ScanData) state).getSavedChannel();
            int modeIndex = ((ScanData) state).getSavedModeIndex();
            int contrast = ((ScanData) state).getSavedContrast();
            int interval = ((ScanData) state).getSavedInterval();
            int delay = ((ScanData) state).getSavedDelay();
            int tone = ((ScanData) state).getSavedToneIndex();
            int rangeIndex = ((ScanData) state).getSavedRangeIndex();

            int choice;
            // Depth is clamped to 20..height-17; with height 256 the upper bound is 239.
            if (depth < 20) {
                depth = 20;
            } else if (depth > state.dimensions.height - 1 - 16) {
                depth = state.dimensions.height - 1 - 16;
            }

            // Stored halved, so 239 becomes 119 and later decodes back as 238.
            settingParams.halfDepth = (byte)((depth / 2) & 255);
            settingParams.dirty = true;
            ((ScanData) state).setDepth(depth);

            // Tone and row indices are first chosen from the new depth with the thickness still in
            // settingParams.
            choice = getScaledDimension();
            int index = nearestStepIndex(depth, choice);
            setToneIndex(index);

            int row = nearestAverageRowIndex(depth, choice);
            setRowIndex(row);

            // With a valid thickness index the thickness is updated, and tone and row are
            // recomputed from the even depth rebuilt from halfDepth and the new scaled thickness.
            if (thicknessIndex >= 0 && thicknessIndex < ((ScanData) state).getThicknessCount()) {

                ((ScanData) state).setThicknessIndex(thicknessIndex);

                settingParams.dirty = true;
                settingParams.thickness = (byte)(((ScanData) state).getThickness(thicknessIndex) & 255);
                settingParams.dirty = true;

                choice = getScaledDimension();
                int fullDepth = (settingParams.halfDepth & 255) * 2;

                index = nearestStepIndex(fullDepth, choice);
                setToneIndex(index);

                row = nearestAverageRowIndex(fullDepth, choice);
                setRowIndex(row);
            }

            // Only indices at or past the mode count are reset to 0.
            if (modeIndex >= ((ScanData) state).getModeCount()) {
                modeIndex = 0;
            }

            settingParams.modeIndex = (byte)(modeIndex & 255);
            settingParams.dirty = true;
            ((ScanData) state).setModeIndex(modeIndex);

            // A negative saved channel leaves the channel untouched; one past the end is clamped
            // to the last channel.
            if (channel >= 0) {
                if (channel >= state.getChannelCount()) {
                    channel = state.getChannelCount() - 1;
                }
                settingParams.channel = (byte)(channel & 255);
                settingParams.dirty = true;
                ((ScanData) state).setChannel(channel);
            }

            // Contrast is clamped to 0..100 like sensitivity.
            if (contrast < 0) {
                contrast = 0;
            } else if (contrast > 100) {
                contrast = 100;
            }

            settingParams.contrast = (byte)(contrast & 255);
            settingParams.dirty = true;
            ((ScanData) state).setContrast(contrast);

            // Interval is not part of the settings block, so no dirty flag is set;
            // decodeCompressedFrame reads it from settingParams.
            settingParams.interval = interval;
            ((ScanData) state).setInterval(interval);

            settingParams.delay = (byte)(delay & 255);
            settingParams.dirty = true;
            ((ScanData) state).setDelay(delay);

            // The saved tone index replaces whichever tone index the depth and thickness steps
            // above chose.
            setToneIndex(tone);

            settingParams.rangeIndex = (byte)(rangeIndex & 255);
            settingParams.dirty = true;
            ((ScanData) state).setRangeIndex(rangeIndex);
        }

        // The base class is synced on every call, global or not.
        super.syncSettings(global);
    }

    public int getFrameType() {
        return frameType;
    }

    /**
     * Adds this class's bits to the base header: bits 2-3 of byte 2 take the frame-type code, bits
     * 0-1 the mode, bit 4 a mode-hold flag; byte 3 holds the level in bits 0-6 and a level-hold
     * flag in bit 7.
     */
    @Override
    public byte[] applyHeaderBits(int mode) {
        byte[] header = super.applyHeaderBits(mode);

        if (header != null && header.length >= 4) {
            // Types 5 and 6 map to code 2 and type 7 to code 3; every other type adds nothing.
            int typeCode = 0;
            switch (this.frameType) {
                case 5: // MEDIAN
                case 6: // FILTER
                    typeCode = 2;
                    break;

                case 7: // UNCOMPRESS
                    typeCode = 3;
                    break;
            }
            // The code is ORed in, so bits 2-3 already set by the base header stay set.
            header[2] |= typeCode << 2;
            // 255 - 3 - 16 clears bits 0, 1 and 4 before the mode and hold flag are written.
            header[2] &= 255 - 3 - 16;

            header[2] |= sentMode & 3;

            // Byte 3 is rebuilt from scratch on every call.
            header[3] = 0;
            header[3] |= sentLevel & 127;
            // For 8 builds after setLevel the chosen level goes out with bit 7 set: setLevel(50)
            // sends 0xB2. After that, sentLevel follows the reported level, and state is told only
            // when it changes.
            if (levelHoldCount > 0) {
                levelHoldCount--;
                header[3] |= 128;
            } else {
                if (sentLevel != reportedLevel) {
                    sentLevel = reportedLevel;
                    state.onLevelChanged(sentLevel);
                }
            }

            // Mode works like level: 8 builds with bit 4 set after setMode, then sentMode follows
            // getMode with a change callback.
            if (modeHoldCount > 0) {
                modeHoldCount--;
                header[2] |= 1 << 4;

            } else {
                int m = getMode();
                if (sentMode != m) {
                    sentMode = m;
                    state.onModeChanged(sentMode);
                }
            }
        }

        return header;
    }

    /**
     * Lays out 16 bytes: 'Y', 0x95, two zero bytes, channel, mode index, half depth, thickness,
     * delay, tone, contrast and range index, three zero bytes and a checksum.
     */
    public byte[] buildSettingsBlock(int step) {
        // A cc is built only on steps that are multiples of 5 and only while dirty, and
        // building it clears the flag. A change made on another step waits for the next multiple
        // of 5.
        if (step % 5 != 0) {
            return null;
        }

        if (settingParams.dirty) {
            settingParams.dirty = false;
        } else {
            return null;
        }

        // 每5帧尝试发送设定
        byte[] cc = new byte[16];
        // k advances by one per byte written, so the writes below must stay in this order to keep
        // their offsets.
        int k = 0;

        /**
         * 帧类型
         */
        cc[k++] = (byte)'Y';
        cc[k++] = (byte)0x95;

        cc[k++] = 0x00;
        cc[k++] = 0;

        // A mirrored probe sends the channel counted from the other end; with 8 channels, channel
        // 2 goes out as 5.
        if (settingParams.mirrored) {
            cc[k++] = (byte)((settingParams.channelCount - 1 - settingParams.channel) & 255);
        } else {
            cc[k++] = (byte)(settingParams.channel & 255);
        }

        cc[k++] = (byte)(settingParams.modeIndex & 255);

        cc[k++] = (byte)(settingParams.halfDepth & 255);

        cc[k++] = settingParams.thickness;

        cc[k++] = (byte)(settingParams.delay & 255);

        cc[k++] = (byte)(settingParams.toneIndex & 255);

        cc[k++] = (byte)(settingParams.contrast & 255);

        cc[k++] = (byte)(settingParams.rangeIndex & 255);

        // Bytes 12-15 start as zero; byte 15 is overwritten by the checksum after the sum.
        cc[k++] = 0x00;
        cc[k++] = 0x00;
        cc[k++] = 0x00;
        cc[k++] = 0x00;

        // 校验和
        int sum0 = 0;
        for (int i = 0; i <= 15; i++) {
            sum0 += cc[i] & 255;
        }
        // Byte 15 is still 0 when summed, so this makes all 16 bytes add up to 0 mod 256. A sum0 of
        // 0x1234 gives low byte 0x34 and a checksum of 0xCC.
        cc[15] = (byte)((0 - sum0) & 255);

        return cc;
    }

    /**
     * Same five-step cadence and dirty-flag rule as buildSettingsBlock. The block is 'X', 0x85,
     * two zero bytes, range start, range length, depth, palette, option, sensitivity, filter and
     * speed, then first and last line, a zero byte and a checksum.
     */
    public byte[] buildHeaderBlock(int step) {
        if (step % 5 != 0) {
            return null;
        }

        if (headerParams.dirty) {
            headerParams.dirty = false;
        } else {
            return null;
        }

        // 每5帧尝试发送设定
        byte[] cc = new byte[16];
        int k = 0;

        /**
         * 帧类型
         */
        cc[k++] = (byte)'X';
        cc[k++] = (byte)0x85;

        cc[k++] = 0;
        cc[k++] = 0;

        cc[k++] = (byte)(headerParams.rangeStart & 255);

        cc[k++] = (byte)(headerParams.rangeLength & 255);

        cc[k++] = (byte)(headerParams.depthIndex & 255);

        cc[k++] = (byte)(headerParams.paletteIndex & 255);

        cc[k++] = (byte)(headerParams.option & 255);

        cc[k++] = (byte)(headerParams.sensitivity & 255);

        cc[k++] = (byte)(headerParams.filterIndex & 255);

        cc[k++] = (byte)(headerParams.speedIndex & 255);

        // When mirrored, both lines are reflected and swapped so the lower one comes first; with
        // 64 lines, first 10 and last 40 go out as 23 and 53.
        if (headerParams.mirrored) {
            int i0 = (headerParams.lineCount & 255) - 1;
            i0 = 0xff & (i0 - (headerParams.lastLine & 255));
            byte flippedLast = (byte) i0;
            i0 = (headerParams.lineCount & 255) - 1;
            i0 = 0xff & (i0 - (headerParams.firstLine & 255));
            byte flippedFirst = (byte) i0;
            cc[k++] = flippedLast;
            cc[k++] = flippedFirst;
        } else {
            cc[k++] = headerParams.firstLine;
            cc[k++] = headerParams.lastLine;
        }

        cc[k++] = 0;
        cc[k++] = 0;

        // 校验和
        int sum0 = 0;
        for (int i = 0; i <= 15; i++) {
            sum0 += cc[i] & 255;
        }
        // Same zero-sum checksum as the settings block.
        cc[15] = (byte)((0 - sum0) & 255);

        return cc;
    }

    /**
     * Only the low 8 bits of the index reach the row selector.
     */
    public void setRowIndex(int index) {
        rowSelector.select((byte)(index & 255));
    }

    /**
     * Clamped to 30..105, which fits the seven level bits in byte 3, then held for 8 header
     * builds.
     */
    @Override
    public void setLevel(int level) {
        if (level < 30) {
            level = 30;
        } else if (level > 105) {
            level = 105;
        }

        super.setLevel(level);
        sentLevel = level;
        levelHoldCount = 8;
    }

    /**
     * Marks the settings block for sending and mirrors the index into ScanData.
     */
    public void setToneIndex(int index) {
        settingParams.toneIndex = (byte)(index & 255);
        settingParams.dirty = true;
        ((ScanData) state).setToneIndex(index);
    }

    /**
     * 按当前模式的块大小换算厚度（四舍五入），块大小为0时返回1
     */
    public int getScaledDimension() {

        // Divides the thickness by the current mode's block size, rounding to nearest; thickness
        // 40 with block size 16 gives (40 + 8) / 16 = 3. A block size of 0 gives 1.
        int thickness = (settingParams.thickness) & 255;
        int mode = getMode();

        // Indexed by mode, so the array needs an entry for each mode value (0..3 after setMode's
        // clamp).
        int blockSize = state.dimensions.blockSizes[mode];
        if (blockSize == 0) {
            return 1;
        } else {
            return (thickness + blockSize / 2) / blockSize;
        }
    }

    /**
     * Returns the row in ScanData's grid whose column average is nearest the range centre.
     */
    public int nearestAverageRowIndex(int start, int length) {
        int r = getMode();
        float linePitch = state.getLinePitch(r);
        // The target is again start + length/2, scaled by the pitch. The row whose column average is
        // closest wins, and ties keep the earlier row. With zero columns every average is NaN and
        // 0 is returned.
        float target = (start + length / 2) * linePitch;
        int rowCount = ((ScanData) state).getRowCount();
        int colCount = ((ScanData) state).getColumnCount();
        int minIndex = 0;
        float minE = 1000000f;

        for (int row = 0; row < rowCount; row++) {
            float z = 0;
            for (int col = 0; col < colCount; col++) {
                float xx = ((ScanData) state).getGridValue(row, col);
                z += xx;
            }
            // Averaging before subtracting compares each row as a single value rather than cell by
            // cell.
            z /= colCount;
            z -= target;
            if (z < 0.0f) {
                z = -z;
            }
            if (z < minE) {
                minE = z;
                minIndex = row;
            }
        }
        return minIndex;
    }

    /**
     * Same target as nearestAverageRowIndex, matched against step positions instead of row
     * averages; ties keep the earlier step, and with no steps the result is 0.
     */
    public int nearestStepIndex(int start, int length) {
        int r = getMode();
        float linePitch = state.getLinePitch(r);
        // With pitch 0.25, start 100 and length 40 the target is 120 * 0.25 = 30.
        float target = linePitch * (start + length / 2);
        int stepCount = ((ScanData) state).getStepCount();
        int minIndex = 0;
        float minE = 1000000f;

        for (int step = 0; step < stepCount; step++) {
            float z = ((ScanData) state).getStepPosition(step) - target;
            if (z < 0.0f) {
                z = -z;
            }
            if (z < minE) {
                minE = z;
                minIndex = step;
            }
        }
        return minIndex;
    }

    /**
     * Only the inactive transition does anything: counters reset and logging turns off; an active
     * session leaves both as they are.
     */
    @Override
    public void onSessionState(boolean active) {
        if (!active) {
            validFrameCount = receivedCount = 0;
            Logger.instance.setEnabled(false);
        }
    }

    @Override
    public byte[] getFrameWithHeaders(int step) {
        // Output order is base frame, then the 'X' block, then the 'Y' block; on four steps out of
        // five both blocks are null.
        byte[] data = super.getFrameWithHeaders(step);
        byte[] header = buildHeaderBlock(step);
        byte[] sent = buildSettingsBlock(step);
        return CodecUtil.concat(CodecUtil.concat(data, header), sent);
    }

    /**
     * Signed pipeline for type 5: clipped median, optional smoothing, a five-frame persistence
     * mask, 2x horizontal (and, if interlaced, vertical) interpolation, a magnitude
     * dilation/erosion, then blending with the previous frame. Rows are 256 bytes wide until the
     * interpolation and 512 after.
     */
    public LiveFrame decodeMedianFrame(byte[] lineData, byte[] image) {

        int firstLine;
        int lastLine;
        // Both lines are read under the lock syncSettings holds while writing them, so they form a
        // matching pair.
        synchronized (this) {
            firstLine = headerParams.firstLine & 255;
            lastLine = headerParams.lastLine & 255;
        }
        if (probeCallback != null) {
            lineData = probeCallback.applyMapping(lineData, firstLine, lastLine);
        }

        LiveFrame o = new LiveFrame();
        LiveFrame.LiveFrameData dd = new LiveFrame.LiveFrameData();
        dd.raw = lineData;
        // Undoes the halving done when the range was stored.
        dd.rangeStart = (headerParams.rangeStart & 255) * 2;
        dd.rangeEnd = dd.rangeStart + (headerParams.rangeLength & 255) * 2;
        int value = headerParams.paletteIndex & 255;
        dd.steer = ((ScanData) state).getPalette(value);
        value = headerParams.sensitivity & 255;
        if (value < 0) {
            value = 0;
        } else if (value > 100) {
            value = 100;
        }
        dd.sensitivity = value;
        o.depthIndex = headerParams.depthIndex & 255;
        dd.firstLine = firstLine;
        dd.lastLine = lastLine;
        value = headerParams.filterIndex & 255;
        dd.filter = ((ScanData) state).getFilter(value);
        dd.speedIndex = headerParams.speedIndex & 255;
        dd.overlay = ((ScanData) state).getOverlay();
        // The line frequency comes from the probe table entry for this frame's depth index.
        dd.prf = state.probe.lineFrequencies[o.depthIndex];
        dd.frequency = ((ScanData) state).params.frequency;
        // Midpoint of the range, e.g. 100 and 180 give 140.
        dd.scaleRange = (dd.rangeStart + dd.rangeEnd) / 2;

        /*
         * 滤波处理
         */
        FilterConfig config = filterConfig;
        byte[] a = dd.raw;
        int m = dd.firstLine;
        int n = dd.lastLine;
        int r0 = dd.rangeStart;
        int r1 = dd.rangeEnd;

        int rowCount;
        // Interlaced data holds every other line; first 10 and last 40 give 20 - 5 + 1 = 16 rows,
        // versus 31 when not interlaced.
        if (config.interlaced) {
            rowCount = n / 2 - m / 2 + 1;
        } else {
            rowCount = n - m + 1;
        }

        int kernel;
        int passes;
        // Mode 1 runs two 3x3 passes, mode 2 one 5x5 pass, anything else one 3x3 pass.
        if (config.medianMode == 1) {
            kernel = 3;
            passes = 2;
        } else if (config.medianMode == 2) {
            kernel = 5;
            passes = 1;
        } else {
            kernel = 3;
            passes = 1;
        }
        int smoothPasses;
        if (config.smoothMode == 1) {
            smoothPasses = 1;
        } else if (config.smoothMode == 2) {
            smoothPasses = 2;
        } else {
            smoothPasses = 0;
        }
        if (config.correctionEnabled) {
            config.applyCorrection(a, image, m, n, config.correctionParam);
        }
        int half = kernel / 2;

        // The median works on a copy, so the raw line data is not overwritten by the filter
        // stages.
        byte[] p = new byte[a.length];
        System.arraycopy(a, 0, p, 0, a.length);

        byte[] p2 = new byte[a.length];
        for (int pass = 0; pass < passes; pass++) {
            // Each pass reads a snapshot of the previous pass, so results written in this pass
            // never feed neighbours in the same pass.
            System.arraycopy(p, 0, p2, 0, a.length);

            for (int y = 0; y < rowCount; y++) {
                // Columns cover only the range, at half resolution (r0/2..r1/2), and windows are
                // clipped at row and range edges, so edge samples use fewer values.
                for (int x2 = r0 / 2; x2 <= r1 / 2; x2++) {

                    byte b[] = new byte[(half * 2 + 1) * (half * 2 + 1)];
                    int nvalue = 0, nvalue2 = 0;

                    for (int j = y - half; j <= y + half; j++) {
                        if (j < 0 || j >= rowCount) {
                            continue;
                        }
                        for (int n1 = x2 - half; n1 <= x2 + half; n1++) {
                            if (n1 < r0 / 2 || n1 > r1 / 2) {
                                continue;
                            }
                            b[nvalue] = p2[j * 256 + n1];
                            // Counts negative samples so the median can be taken on the dominant
                            // sign.
                            if (b[nvalue] < 0) {
                                nvalue2++;
                            }
                            nvalue++;
                        }
                    }

                    // Bubble sort on signed bytes, so the negative values end up at the front of
                    // b.
                    for (int n2 = 0; n2 < nvalue - 1; n2++) {
                        for (int n3 = 0; n3 < nvalue - 1 - n2; n3++) {
                            if ((b[n3]) > (b[n3+1])) {
                                // 交换两数
                                byte btz = b[n3];
                                b[n3] = b[n3+1];
                                b[n3+1] = btz;
                            }
                        }
                    }

                    // When at least half the window is negative, the middle negative is taken;
                    // otherwise the middle non-negative. With 9 samples and 5 negatives, b[2] is
                    // used; with 2 negatives, b[(7)/2 + 2] = b[5] is used.
                    if (nvalue2 >= nvalue / 2) {
                        // 取负值中值
                        p[y * 256 + x2] = b[nvalue2 / 2];
                    } else {
                        // 取正值中值
                        p[y * 256 + x2] = b[(nvalue - nvalue2) / 2 + nvalue2];
                    }
                }
            }
        }
        a = new byte[a.length];
        System.arraycopy(p, 0, a, 0, a.length);

        // Box mean over the clipped 3x3 window; signed division truncates toward zero, so a sum of
        // -7 over 3 samples gives -2.
        if (smoothPasses > 0) {
            byte[] s2 = new byte[a.length];
            System.arraycopy(a, 0, s2, 0, a.length);

            byte[] s3 = new byte[a.length];
            for (int ddd = 0; ddd < smoothPasses; ddd++) {

                System.arraycopy(s2, 0, s3, 0, a.length);

                for (int y = 0; y < rowCount; y++) {
                    for (int col = r0 / 2; col <= r1 / 2; col++) {

                        byte b[] = new byte[(2+1) * (2+1)];
                        int nvalue = 0, nsum = 0;

                        for (int j = y - 1; j <= y + 1; j++) {
                            if (j < 0 || j >= rowCount) {
                                continue;
                            }
                            for (int i3 = col - 1; i3 <= col + 1; i3++) {
                                if (i3 < r0 / 2 || i3 > r1 / 2) {
                                    continue;
                                }
                                b[nvalue] = (byte) (s3[j * 256 + i3] & 255);
                                nsum += b[nvalue];
                                nvalue++;
                            }
                        }
                        s2[y * 256 + col] = (byte) ((nsum/nvalue) & 255);
                    }
                }
            }
            a = new byte[a.length];
            System.arraycopy(s2, 0, a, 0, a.length);
        }

        /*
         * 图像化
         */
        byte[] mask = new byte[a.length];
        // Marks every sample with magnitude 2 or more across all 256 columns, not only the range.
        for (int y = 0; y < rowCount; y++) {
            for (int col = 0; col < 256; col++) {
                if (a[y * 256 + col] > -2 && a[y * 256 + col] < 2) {
                    mask[y * 256 + col] = 0;
                } else {
                    mask[y * 256 + col] = 1;
                }
            }
        }

        // A length change means a new geometry, so the old masks can no longer be compared and are
        // dropped.
        if (config.signedHistory.size() > 0) {
            // 和前面的帧比较点数是否相等
            byte[] t2 = config.signedHistory.get(0);
            if (mask.length != t2.length) {
                config.signedHistory.clear();
            }
        }

        // The list keeps the newest five masks, oldest at index 0.
        config.signedHistory.add(mask);
        // 保留最新的5帧
        while (config.signedHistory.size() > 5) {
            config.signedHistory.remove(0);
        }

        // 多帧补偿
        int size = rowCount * 256;
        // Once five masks exist, a sample is zeroed unless it was marked in at least 3 of the last
        // 5 frames; before that every sample passes.
        if (config.signedHistory.size() >= 5) {
            byte[] nn = new byte[size];
            System.arraycopy(a, 0, nn, 0, size);
            for (int y = 0; y < size; y++) {
                int nm = 0;
                for (int f2 = 0; f2 < 5; f2++) {
                    nm += config.signedHistory.get(f2)[y];
                }
                if (nm < 3) {
                    nn[y] = 0x00;
                }
            }
            a = nn;
        }

        /*
         * 二次采样
         */

        p = new byte[size * 2];
        // Each row spreads to 512 columns: column c moves to 2c and each odd column between them
        // is half its left neighbour plus half its right one, so 9 and -5 give 4 + (-2) = 2.
        for (int y = 0; y < rowCount; y++) {
            for (int col = r0/2; col <= r1/2; col++) {
                p[y * 256 * 2 + col * 2] = a[y * 256 + col];
            }
            for (int col = r0/2*2+1; col < r1/2*2; col+=2) {
                int left = p[y * 256 * 2 + col - 1] / 2;
                p[y * 256 * 2 + col] = (byte) (p[y * 256 * 2 + col + 1] / 2 + left);
            }
        }
        a = p;

        /*
         * 交错扫描
         */
        if (config.interlaced) {

            // Source row y moves to row 2y, and each odd row is half its upper neighbour plus half
            // its lower one; 16 rows become 31.
            int srcRows = rowCount;
            rowCount = rowCount*2 - 1;
            p = new byte[rowCount*512];
            for (int y = 0; y < srcRows; y++) {
                for (int col = r0; col <= r1; col++) {
                    p[y * 512 * 2 + col] = a[y * 512 + col];
                }
            }
            for (int y = 1; y < rowCount; y+=2) {
                for (int col = r0; col <= r1; col++) {
                    int up = p[(y-1) * 512 + col] / 2;
                    p[y * 512 + col] = (byte) (p[(y+1) * 512 + col] / 2 + up);
                }
            }
            a = p;
        }

        /**
         * 邻域极值滤波
         */
        for (int ddd = 0; ddd < 1; ddd++) {
            // First step takes the most negative and most positive value in the clipped 3x3 window
            // (both starting at 0) and keeps the larger magnitude, with ties going to the positive
            // one: {-3, 5} gives 5.
            p = new byte[a.length];
            System.arraycopy(a, 0, p, 0, a.length);
            for (int y = 0; y < rowCount; y++) {
                for (int col = r0; col <= r1; col++) {
                    byte min = 0;
                    byte max = 0;
                    for (int j = y - 1; j <= y + 1; j++) {
                        if (j < 0 || j >= rowCount) {
                            continue;
                        }
                        for (int i = col - 1; i <= col + 1; i++) {
                            if (i < r0 || i > r1) {
                                continue;
                            }
                            if (p[j * 512 + i] < min) {
                                min = p[j * 512 + i];
                            }
                            if (p[j * 512 + i] > max) {
                                max = p[j * 512 + i];
                            }
                        }
                    }

                    if (Math.abs(min) > Math.abs(max)) {
                        a[y * 512 + col] = min;
                    } else {
                        a[y * 512 + col] = max;
                    }
                }
            }

            // Second step keeps, from the same window, whichever is nearer zero: the negative
            // closest to zero or the smallest non-negative. {-4, -1, 3, 7} gives -1; with no
            // negatives, min stays -126 and the smallest non-negative wins.
            System.arraycopy(a, 0, p, 0, a.length);
            for (int y = 0; y < rowCount; y++) {
                for (int col = r0; col <= r1; col++) {
                    byte min = -126;
                    byte max = 126;
                    for (int j = y - 1; j <= y + 1; j++) {
                        if (j < 0 || j >= rowCount) {
                            continue;
                        }
                        for (int i = col - 1; i <= col + 1; i++) {
                            if (i < r0 || i > r1) {
                                continue;
                            }
                            if (p[j * 512 + i] < 0 && p[j * 512 + i] > min) {
                                min = p[j * 512 + i];
                            } else if (p[j * 512 + i] >= 0 && p[j * 512 + i] < max) {
                                max = p[j * 512 + i];
                            }
                        }
                    }

                    if (Math.abs(min) < Math.abs(max)) {
                        a[y * 512 + col] = min;
                    } else {
                        a[y * 512 + col] = max;
                    }
                }
            }
        }

        /**
         * 帧间滤波
         */
        byte[] oldFr = config.signedPrevious;
        // The first frame, or one whose size changed, is stored as it is and output without
        // blending.
        if (oldFr == null || oldFr.length != a.length) {
            config.signedPrevious = a;
        } else {
            // Only range columns are filled, so everything outside r0..r1 comes out zero.
            byte[] cx = new byte[a.length];
            for (int y = 0; y < rowCount; y++) {
                for (int col = r0; col <= r1; col++) {
                    // Same-sign samples that grow in magnitude take over at once; otherwise the
                    // new value is blended with the old, so decay 4, new 20 and old 60 give 60/4 +
                    // 60/4 = 30.
                    if (a[y * 512 + col] > 0 && oldFr[y * 512 + col] > 0) {
                        if (a[y * 512 + col] > oldFr[y * 512 + col]) {
                            cx[y * 512 + col] = a[y * 512 + col];
                        } else {
                            cx[y * 512 + col] = (byte) ((((config.decay-1) * (a[y * 512 + col])) / config.decay) +
                                    (oldFr[y * 512 + col]) / config.decay);
                        }
                    } else if (a[y * 512 + col] < 0 && oldFr[y * 512 + col] < 0) {
                        if (a[y * 512 + col] < oldFr[y * 512 + col]) {
                            cx[y * 512 + col] = a[y * 512 + col];
                        } else {
                            cx[y * 512 + col] = (byte) ((((config.decay-1) * (a[y * 512 + col])) / config.decay) +
                                    (oldFr[y * 512 + col]) / config.decay);
                        }
                    } else {
                        // On a sign change the new sample replaces the old, and a zero sample lets
                        // the old value fade to old / decay.
                        if (a[y * 512 + col] == 0) {
                            cx[y * 512 + col] = (byte) ((oldFr[y * 512 + col]) / config.decay);
                        } else {
                            cx[y * 512 + col] = a[y * 512 + col];
                        }
                    }
                }
            }

            config.signedPrevious = cx;
            a = cx;
        }

        // The blended array is also kept as the next frame's previous, so the same array is shared
        // between the frame and the filter history.
        dd.image = a;

        o.data = dd;
        return o;
    }

    /**
     * Splits the line data into eight 512-byte rows of samples, drops rows whose bytes 8..23 are
     * all -1, fills in the display parameters from settingParams, and passes the bytes after the
     * first 4096 to the curve solver.
     */
    public PwFrame decodeCompressedFrame(byte[] lineData) {

        PwFrame o = new PwFrame();
        PwFrame.LineData dd = new PwFrame.LineData();

        byte[] p = new byte[512*8];
        // lineData must hold at least 8 rows of 512 bytes, or the copy throws.
        System.arraycopy(lineData, 0, p, 0, 512*8);

        /*
         * 去掉第8至23字节全为-1的行
         */
        byte[] kept = new byte[512*8];
        int j = 0;
        // Kept rows are packed to the front in their original order, so j ends up between 0 and 8.
        for (int i = 0; i < 8; i++) {
            boolean same = true;
            for (int x = 8; x < 24; x++) {
                if (p[i*512 + x] != -1) {
                    same = false;
                    break;
                }
            }
            if (!same) {
                System.arraycopy(p, i*512, kept, j*512, 512);
                j++;
            }
        }
        byte[] p2 = new byte[j*512];
        System.arraycopy(kept, 0, p2, 0, p2.length);

        dd.samples = p2;
        // Rebuilt from the halved depth, so it is always even.
        dd.originY = (settingParams.halfDepth&255) * 2;
        dd.length = getScaledDimension();
        dd.originX = getYellowLinePosition();
        dd.channel = settingParams.channel&255;
        int mode = settingParams.modeIndex&255;
        dd.steer = ((ScanData) state).getModeSetting(mode);
        dd.interval = settingParams.interval;

        // Contrast is read back as 0..255 and clamped to 100 for the gain.
        int i = (settingParams.contrast&255);
        if (i < 0) {
            i = 0;
        } else if (i > 100) {
            i = 100;
        }
        dd.gain = i;
        dd.index = settingParams.toneIndex&255;
        dd.angle = state.flowAngle;
        dd.frequency = ((ScanData) state).params.frequency;

        i = getRangeIndex();
        dd.range = ((ScanData) state).getRange(i);

        dd.timeBase = ((ScanData) state).getTimeBase();

        i = getRangeIndex();
        dd.solverRange = ((ScanData) state).getRange(i);
        i = getRangeIndex();
        ScanData.RangeTable table = ((ScanData) state).rangeTable;
        // PRF for the current range index, divided by the table's divisor.
        dd.prf = table.prfs[i] / table.divisor;

        // Rounds the remainder down to whole 512-byte rows: 6144 bytes leave 4 rows (2048 bytes),
        // and a length under 4608 leaves none.
        byte[] pp = new byte[(lineData.length/512-8)*512];
        System.arraycopy(lineData, 4096, pp, 0, pp.length);
        // The solver is a shared instance, so its line frequency is per call, not per frame
        // object.
        CurveSolver solver = CurveSolver.instance;

        // The PRF is set right before solve so this frame's PRF is used.
        solver.setLineFrequency(dd.prf);

        dd.curve = solver.solve(pp);

        o.line = dd;
        return o;
    }

    /**
     * Unsigned counterpart of decodeMedianFrame with its own history lists and previous frame in
     * FilterConfig; medians, means, averages, the closing step and the blend all treat bytes as
     * 0..255.
     */
    public FilteredFrame filterFrame(byte[] lineData, byte[] image) {

        int firstLine;
        int lastLine;
        synchronized (this) {
            firstLine = headerParams.firstLine & 255;
            lastLine = headerParams.lastLine & 255;
        }
        if (probeCallback != null) {
            lineData = probeCallback.applyMapping(lineData, firstLine, lastLine);
        }

        FilteredFrame o = new FilteredFrame();
        FilteredFrame.FilteredFrameData dd = new FilteredFrame.FilteredFrameData();
        dd.raw = lineData;
        dd.rangeStart = (headerParams.rangeStart & 255) * 2;
        dd.rangeEnd = dd.rangeStart + (headerParams.rangeLength & 255) * 2;
        int value = headerParams.paletteIndex & 255;
        dd.steer = ((ScanData) state).getPalette(value);
        value = headerParams.sensitivity & 255;
        if (value < 0) {
            value = 0;
        } else if (value > 100) {
            value = 100;
        }
        dd.sensitivity = value;
        o.depthIndex = headerParams.depthIndex & 255;
        dd.firstLine = firstLine;
        dd.lastLine = lastLine;
        value = headerParams.filterIndex & 255;
        dd.filter = ((ScanData) state).getFilter(value);
        dd.speedIndex = headerParams.speedIndex & 255;
        ((ScanData) state).getOverlay();
        dd.prf = state.probe.lineFrequencies[o.depthIndex];
        dd.scaleRange = (dd.rangeStart + dd.rangeEnd) / 2;

        /*
         * 滤波处理
         */
        FilterConfig config = filterConfig;
        // Unlike the signed path, the median writes straight into this array, which is the line
        // data passed in (or its mapped form), so the caller's buffer changes.
        byte[] a = dd.raw;
        int m = dd.firstLine;
        int n = dd.lastLine;
        int r0 = dd.rangeStart;
        int r1 = dd.rangeEnd;

        int rowCount;
        if (config.interlaced) {
            rowCount = n / 2 - m / 2 + 1;
        } else {
            rowCount = n - m + 1;
        }

        int kernel;
        int passes;
        if (config.medianMode == 1) {
            kernel = 3;
            passes = 2;
        } else if (config.medianMode == 2) {
            kernel = 5;
            passes = 1;
        } else {
            kernel = 3;
            passes = 1;
        }
        int smoothPasses;
        if (config.smoothMode == 1) {
            smoothPasses = 1;
        } else if (config.smoothMode == 2) {
            smoothPasses = 2;
        } else {
            smoothPasses = 0;
        }
        if (config.correctionEnabled) {
            config.applyCorrection(a, image, m, n, config.correctionParam);
        }
        int half = kernel / 2;

        byte[] p2 = new byte[a.length];
        for (int pass = 0; pass < passes; pass++) {
            // The snapshot taken each pass keeps the pass from reading its own results.
            System.arraycopy(a, 0, p2, 0, a.length);

            for (int y = 0; y < rowCount; y++) {
                for (int x2 = r0 / 2; x2 <= r1 / 2; x2++) {

                    byte b[] = new byte[(half * 2 + 1) * (half * 2 + 1)];
                    int nvalue = 0;

                    for (int j = y - half; j <= y + half; j++) {
                        if (j < 0 || j >= rowCount) {
                            continue;
                        }
                        for (int n1 = x2 - half; n1 <= x2 + half; n1++) {
                            if (n1 < r0 / 2 || n1 > r1 / 2) {
                                continue;
                            }
                            b[nvalue] = p2[j * 256 + n1];
                            nvalue++;
                        }
                    }

                    for (int n2 = 0; n2 < nvalue - 1; n2++) {
                        for (int n3 = 0; n3 < nvalue - 1 - n2; n3++) {
                            // Unsigned sort; the median is b[nvalue / 2], so 9 samples use b[4]
                            // and a 6-sample corner window uses b[3].
                            if ((255 & b[n3]) > (255 & b[n3+1])) {
                                // 交换两数
                                byte btz = b[n3];
                                b[n3] = b[n3+1];
                                b[n3+1] = btz;
                            }
                        }
                    }

                    a[y * 256 + x2] = b[nvalue / 2];
                }
            }
        }

        if (smoothPasses > 0) {
            byte[] s2 = new byte[a.length];
            System.arraycopy(a, 0, s2, 0, a.length);

            byte[] s3 = new byte[a.length];
            for (int ddd = 0; ddd < smoothPasses; ddd++) {

                System.arraycopy(s2, 0, s3, 0, a.length);

                for (int y = 0; y < rowCount; y++) {
                    for (int col = r0 / 2; col <= r1 / 2; col++) {

                        byte b[] = new byte[(2+1) * (2+1)];
                        int nvalue = 0, nsum = 0;

                        for (int j = y - 1; j <= y + 1; j++) {
                            if (j < 0 || j >= rowCount) {
                                continue;
                            }
                            for (int i3 = col - 1; i3 <= col + 1; i3++) {
                                if (i3 < r0 / 2 || i3 > r1 / 2) {
                                    continue;
                                }
                                b[nvalue] = (byte) (s3[j * 256 + i3] & 255);
                                // Masked sum, so a mean of 200 and 100 is 150 rather than a signed
                                // mix.
                                nsum += b[nvalue] & 255;
                                nvalue++;
                            }
                        }
                        s2[y * 256 + col] = (byte) ((nsum/nvalue) & 255);
                    }
                }
            }

            byte[] p = new byte[a.length];
            System.arraycopy(s2, 0, p, 0, a.length);
            a = p;
        }

        /*
         * 图像化
         */
        byte[] mask = new byte[a.length];
        for (int y = 0; y < rowCount; y++) {
            for (int col = 0; col < 256; col++) {
                // The test is on signed bytes, so stored 0, 1 and 0xFF give 0 and every other
                // value gives 1.
                if (a[y * 256 + col] < 2 && a[y * 256 + col] > -2) {
                    mask[y * 256 + col] = 0;
                } else {
                    mask[y * 256 + col] = 1;
                }
            }
        }

        // These masks are kept apart from the signed decoder's, so switching types does not mix
        // histories.
        if (config.unsignedHistory.size() > 0) {
            // 和前面的帧比较点数是否相等
            byte[] t2 = config.unsignedHistory.get(0);
            if (mask.length != t2.length) {
                config.unsignedHistory.clear();
            }
        }

        config.unsignedHistory.add(mask);
        // 保留最新的5帧
        while (config.unsignedHistory.size() > 5) {
            config.unsignedHistory.remove(0);
        }

        // 多帧补偿
        int size = rowCount * 256;
        // Same 3-of-5 persistence rule as the signed path.
        if (config.unsignedHistory.size() >= 5) {
            byte[] nn = new byte[size];
            System.arraycopy(a, 0, nn, 0, size);
            for (int y = 0; y < size; y++) {
                int nm = 0;
                for (int f2 = 0; f2 < 5; f2++) {
                    nm += config.unsignedHistory.get(f2)[y] & 255;
                }
                if (nm < 3) {
                    nn[y] = 0x00;
                }
            }
            a = nn;
        }

        /*
         * 二次采样
         */

        byte[] p = new byte[size * 2];
        for (int y = 0; y < rowCount; y++) {
            for (int col = r0/2; col <= r1/2; col++) {
                p[y * 256 * 2 + col * 2] = a[y * 256 + col];
            }
            // Odd columns are the unsigned mean of their neighbours: 200 and 100 give 150.
            for (int col = r0/2*2+1; col < r1/2*2; col+=2) {
                int left = p[y * 256 * 2 + col - 1] & 255;
                int right = p[y * 256 * 2 + col + 1] & 255;
                p[y * 256 * 2 + col] = (byte) (((left + right) / 2) & 255);
            }
        }
        a = p;

        /*
         * 交错扫描
         */
        if (config.interlaced) {

            // Odd rows are the unsigned mean of the rows above and below, in the same 2y layout as
            // the signed path.
            int srcRows = rowCount;
            rowCount = rowCount*2 - 1;
            p = new byte[rowCount*512];
            for (int y = 0; y < srcRows; y++) {
                for (int col = r0; col <= r1; col++) {
                    p[y * 512 * 2 + col] = a[y * 512 + col];
                }
            }
            for (int y = 1; y < rowCount; y+=2) {
                for (int col = r0; col <= r1; col++) {
                    int up = p[(y-1) * 512 + col] & 0xff;
                    int down = p[(y+1) * 512 + col] & 0xff;
                    p[y * 512 + col] = (byte) (((up + down) / 2) & 255);
                }
            }
            a = p;
        }

        /**
         * 邻域膨胀与腐蚀
         */
        for (int ddd = 0; ddd < 1; ddd++) {
            // Dilation: each range sample takes the largest unsigned value in its clipped 3x3
            // window, starting from 0.
            p = new byte[a.length];
            System.arraycopy(a, 0, p, 0, a.length);
            for (int y = 0; y < rowCount; y++) {
                for (int col = r0; col <= r1; col++) {
                    byte max = 0;
                    for (int j = y - 1; j <= y + 1; j++) {
                        if (j < 0 || j >= rowCount) {
                            continue;
                        }
                        for (int i = col - 1; i <= col + 1; i++) {
                            if (i < r0 || i > r1) {
                                continue;
                            }
                            if ((p[j * 512 + i] & 255) > (max & 255)) {
                                max = p[j * 512 + i];
                            }
                        }
                    }
                    a[y * 512 + col] = max;
                }
            }

            // Erosion on the dilated result: each sample takes the smallest unsigned value,
            // starting from 0xFF; dilation then erosion fills small dark gaps.
            System.arraycopy(a, 0, p, 0, a.length);
            for (int y = 0; y < rowCount; y++) {
                for (int col = r0; col <= r1; col++) {
                    byte min = -1;
                    for (int j = y - 1; j <= y + 1; j++) {
                        if (j < 0 || j >= rowCount) {
                            continue;
                        }
                        for (int i = col - 1; i <= col + 1; i++) {
                            if (i < r0 || i > r1) {
                                continue;
                            }
                            if ((p[j * 512 + i] & 255) < (min & 255)) {
                                min = p[j * 512 + i];
                            }
                        }
                    }
                    a[y * 512 + col] = min;
                }
            }
        }

        /**
         * 帧间滤波
         */
        byte[] oldFr = config.unsignedPrevious;
        // The first frame, or one of a new size, is kept without blending.
        if (oldFr == null || oldFr.length != a.length) {
            config.unsignedPrevious = a;
        } else {
            // Columns outside r0..r1 stay zero in the output.
            byte[] cx = new byte[a.length];
            for (int y = 0; y < rowCount; y++) {
                for (int col = r0; col <= r1; col++) {
                    // A brighter sample takes over at once; a dimmer one is blended, so decay 4,
                    // new 40 and old 200 give 30 + 50 = 80.
                    if ((a[y * 512 + col] & 255) > (oldFr[y * 512 + col] & 255)) {
                        cx[y * 512 + col] = a[y * 512 + col];
                    } else {
                        cx[y * 512 + col] = (byte) ((((config.decay-1) * (a[y * 512 + col]&255)) / config.decay) + (oldFr[y * 512 + col]&255) / config.decay);
                    }
                }
            }

            config.unsignedPrevious = cx;
            a = cx;
        }

        dd.image = a;

        o.data = dd;
        return o;
    }
}
