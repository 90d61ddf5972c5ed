/*
 * Turns stored imaging settings into two fixed-layout parameter packets, and turns received frames
 * into typed frame objects for a listener. Setters and syncSettings encode values into the
 * CurveParams and BlockParams bytes, copy them into the shared ImageStateImpl, and raise a dirty
 * flag. getFrameWithHeaders appends a checksummed packet for each dirty group on every tenth
 * counter value, and only then clears that group's flag. onFrameReceived parses a frame and, by
 * frameType, builds a signed curve frame, an unsigned curve frame or a block frame, using the
 * encoded curve and block bytes to locate the data. Curve data is median filtered, blended with
 * the previous frame kept in prevCurve or prevCurveAlt, and expanded between its 16 sampled rows.
 */
package app.frame.process;

public class ParamCodec extends CodecBase {
    public ParamCodec.CurveParams curve;
    public ParamCodec.BlockParams block;
    /**
     * Set by every path that changes a curve byte and cleared only in getFrameWithHeaders when the
     * curve packet is actually built, so a change made between tenth counters is sent at the next
     * one.
     */
    public boolean curveDirty;
    /**
     * Works like curveDirty, for the 16-byte block packet.
     */
    public boolean blockDirty;
    /**
     * Filtered and blended signed curve data of the last type-5 frame. It is null until the first
     * such frame and is replaced without blending when its length differs from the new data.
     */
    public byte[] prevCurve;
    /**
     * The unsigned counterpart of prevCurve, used only by type-6 frames.
     */
    public byte[] prevCurveAlt;

    public ParamCodec() {
        curve = new ParamCodec.CurveParams();
        block = new ParamCodec.BlockParams();
        prevCurve = null;
        prevCurveAlt = null;
    }

    /**
     * Converts the stored block width into units of the current depth's block size, rounded to
     * nearest: a width of 100 with a block size of 8 gives (100 + 4) / 8 = 13. The width byte is
     * read unsigned, so it ranges from 0 to 255.
     */
    public int scaledBlockWidth() {
        int blockWidth = this.block.width & 255;
        int curveStep = this.state.dimensions.blockSizes[this.probeDepthIndex];
        return (blockWidth + curveStep / 2) / curveStep;
    }

    /**
     * length / 2 is integer division. Returns the table index whose depth is closest to mid. On a
     * tie the earlier index is kept. It returns 0 when the table is empty or every difference is
     * at least 100000.
     */
    public int nearestDepthIndex(int start, int length) {
        // samplePitch converts a sample position into the unit compared with settings.depths, so
        // mid is the depth at the centre of the span; start 40 and length 21 give mid = 50 *
        // samplePitch.
        float samplePitch = ImageState.HALF_SOUND_SPEED / this.state.probe.sampleRate(this.probeDepthIndex);
        float mid = (start + length / 2) * samplePitch;
        int count = this.state.settings.depthCount;
        int bestIndex = 0;
        float bestDiff = 100000.0F;

        for(int i = 0; i < count; ++i) {
            float z = this.state.settings.depths[i];
            float diff = z - mid;
            if (diff < 0.0F) {
                diff = -diff;
            }

            if (diff < bestDiff) {
                bestIndex = i;
                bestDiff = diff;
            }
        }

        return bestIndex;
    }

    public void setCurveRange(int start, int end) {
        if (start >= 0) {
            if (end <= this.state.dimensions.width - 1) {
                int range = end - start + 1;
                // Out-of-range input is ignored: the points, curveDirty and the stored range all
                // stay as they were. A span of 16..64 rows keeps the step between 1.0 and 4.2, so
                // the 16 points strictly increase. onFrameReceived relies on that to walk sample pairs
                // and to avoid dividing by zero.
                if (range >= 16) {
                    if (range <= 64) {
                        // The end points are stored exactly; values above 255 keep only their low
                        // 8 bits, and readers such as curveValues read them back as 0..255.
                        this.curve.points[0] = (byte) (start & 255);
                        this.curve.points[15] = (byte) (end & 255);
                        // Example: start 10 and end 40 give range 31 and step 2.0, so points 1..14
                        // become 12, 14, ... 38 after adding 0.5 and truncating.
                        float step = (float)(range - 1) / 15.0F;

                        for(int i = 1; i <= 14; ++i) {
                            this.curve.points[i] = (byte)((int)(i * step + start + 0.5) & 255);
                        }

                        // The state fields are written only on this accepted path, so they match
                        // the points that were encoded.
                        this.curveDirty = true;
                        ((ImageStateImpl)this.state).curveStart = start;
                        ((ImageStateImpl)this.state).curveEnd = end;
                    }
                }
            }
        }
    }

    /**
     * A probe without sign support forces the sign to 0, and the state keeps that forced value
     * rather than the argument.
     */
    public void setCurveSign(int v) {
        int sign;
        if (this.state.probe.signSupported) {
            sign = v;
        } else {
            sign = 0;
        }

        // Negative is encoded as 0, positive as 1 and zero as 2; signCode decodes these to -7, 7
        // and 0.
        this.curve.sign = (byte)(sign >= 0 ? (sign > 0 ? 1 : 2) : 0);
        this.curveDirty = true;
        ((ImageStateImpl)this.state).curveSign = sign;
    }

    /**
     * Levels outside 0..dimensions.width-1 are ignored, leaving the byte, the flag and the state
     * untouched. Accepted values above 255 keep only their low 8 bits in the byte, while the state
     * keeps the full value.
     */
    public void setBlockLevel(int v) {
        if (v >= 0) {
            if (v < this.state.dimensions.width) {
                this.block.level = (byte)(v & 255);
                this.blockDirty = true;
                ((ImageStateImpl)this.state).blockLevel = v;
            }
        }
    }

    /**
     * Same probe rule and same 0/1/2 encoding as setCurveSign, for the block; onFrameReceived
     * decodes the byte for type-7 frames.
     */
    public void setBlockMode(int v) {
        int mode;
        if (this.state.probe.signSupported) {
            mode = v;
        } else {
            mode = 0;
        }

        this.block.mode = (byte)(mode >= 0 ? (mode > 0 ? 1 : 2) : 0);
        this.blockDirty = true;
        ((ImageStateImpl)this.state).blockMode = mode;
    }

    /**
     * The base class syncs first. With global false nothing in this class changes; with global
     * true every stored curve and block setting is re-encoded from ImageStateImpl and both dirty
     * flags are raised, so the next emitted packets carry the full set.
     */
    @Override
    public void syncSettings(boolean global) {
        super.syncSettings(global);
        if (global) {
            int centerX = ((ImageStateImpl)this.state).curveX;
            int width = ((ImageStateImpl)this.state).curveWidth;
            int startY = ((ImageStateImpl)this.state).curveStart;
            int endY = ((ImageStateImpl)this.state).curveEnd;
            int mode = ((ImageStateImpl)this.state).curveMode;
            int sign = ((ImageStateImpl)this.state).curveSign;
            int storedIndex = ((ImageStateImpl)this.state).curveIndex;
            // Clamps the curve centre to 20..height-17; with a height of 128, a centre of 120
            // becomes 111.
            if (centerX < 20) {
                centerX = 20;
            } else if (centerX >= this.state.dimensions.height - 16) {
                centerX = this.state.dimensions.height - 16 - 1;
            }

            // When the width is too large, or the curve would reach past height-16, offset, width
            // and index keep their previous bytes. The state then keeps its previous curveX and
            // curveWidth, so the clamped centre is not stored.
            if (width <= this.state.dimensions.height / 3 && centerX + width < this.state.dimensions.height - 16) {
                // curveOffset inverts this encoding. Example: centerX 101 gives offset 48, and
                // curveOffset returns 100, the centre rounded down to even. The width is encoded
                // the same way: 61 gives 34, decoded as (34 - 4) * 2 = 60.
                this.curve.offset = (byte)(centerX / 2 - 2 & 255);
                this.curve.width = (byte)(width / 2 + 4 & 255);
                this.curveDirty = true;
                int index = this.nearestDepthIndex(centerX, width);
                this.curve.index = (byte)(index & 255);
                this.curveDirty = true;
                ((ImageStateImpl)this.state).curveIndex = index;
                ((ImageStateImpl)this.state).curveX = centerX;
                ((ImageStateImpl)this.state).curveWidth = width;
            }

            // setCurveRange and setCurveSign apply their own checks, so an out-of-range stored
            // span leaves the previous points in place.
            this.setCurveRange(startY, endY);
            this.curve.mode = (byte)(mode & 255);
            this.curveDirty = true;
            ((ImageStateImpl)this.state).curveMode = mode;
            this.setCurveSign(sign);
            // storedIndex was read before curveIndex was updated above, so the stored selection replaces
            // the index just computed from the geometry.
            this.curve.index = (byte)(storedIndex & 255);
            this.curveDirty = true;
            ((ImageStateImpl)this.state).curveIndex = storedIndex;
            int blockX = ((ImageStateImpl)this.state).blockX;
            int blockWidth = ((ImageStateImpl)this.state).blockWidth;
            int blockLevel = ((ImageStateImpl)this.state).blockLevel;
            int blockMode = ((ImageStateImpl)this.state).blockMode;
            int blockLower = ((ImageStateImpl)this.state).blockLower;
            int blockUpper = ((ImageStateImpl)this.state).blockUpper;
            int blockColor = ((ImageStateImpl)this.state).blockColor;
            storedIndex = ((ImageStateImpl)this.state).blockIndex;
            // The block position is clamped to the same 20..height-17 range as the curve centre,
            // and its width to 16..255 so that it fits the unsigned width byte.
            if (blockX >= 20) {
                if (blockX > this.state.dimensions.height - 1 - 16) {
                    blockX = this.state.dimensions.height - 1 - 16;
                }

                centerX = blockX;
            } else {
                centerX = 20;
            }

            if (blockWidth > 255) {
                blockWidth = 255;
            } else if (blockWidth < 16) {
                blockWidth = 16;
            }

            // The position is stored halved and onFrameReceived doubles it back, so an odd
            // position such as 41 is reported as 40.
            this.block.position = (byte)(centerX / 2 & 255);
            this.block.width = (byte)(blockWidth & 255);
            this.blockDirty = true;
            // block.width must be written first, because scaledBlockWidth reads the byte, not the
            // local blockWidth.
            int idx = this.nearestDepthIndex(centerX, this.scaledBlockWidth());
            this.block.index = (byte)(idx & 255);
            this.blockDirty = true;
            ((ImageStateImpl)this.state).blockIndex = idx;
            ((ImageStateImpl)this.state).blockX = centerX;
            ((ImageStateImpl)this.state).blockWidth = blockWidth;
            // setBlockLevel may reject the stored level, in which case the previous level byte is
            // kept.
            this.setBlockMode(blockMode);
            this.setBlockLevel(blockLevel);
            this.block.lower = (byte)(blockLower & 255);
            this.blockDirty = true;
            ((ImageStateImpl)this.state).blockLower = blockLower;
            // upper is an int and is not placed in the block packet; it reaches only type-7
            // frames, through info.upper.
            this.block.upper = blockUpper;
            ((ImageStateImpl)this.state).blockUpper = blockUpper;
            this.block.color = (byte)(blockColor & 255);
            this.blockDirty = true;
            ((ImageStateImpl)this.state).setBlockColor(blockColor);
            // As for the curve, the stored index read earlier overrides the index just computed
            // from the block geometry.
            this.block.index = (byte)(storedIndex & 255);
            this.blockDirty = true;
            ((ImageStateImpl)this.state).blockIndex = storedIndex;
        }
    }

    /**
     * Parameter packets follow the base header only when counter is a multiple of 10. At other
     * counters, or when nothing is dirty, the packet variables stay null and are passed to concat
     * as they are.
     */
    @Override
    public byte[] getFrameWithHeaders(int counter) {
        byte[] baseHeader = super.getFrameWithHeaders(counter);
        byte[] curvePacket = null;
        byte[] blockPacket = null;
        if(counter%10 == 0){
            if (this.curveDirty) {
                this.curveDirty = false;
                // Curve packet layout: bytes 0..15 form a header with the checksum in byte 15, and
                // bytes 16..31 hold the 16 curve points, which the checksum does not cover.
                curvePacket = new byte[32];
                curvePacket[0] = 'X';
                curvePacket[1] = (byte) 0x85;
                curvePacket[2] = this.curve.reserved0;
                curvePacket[3] = this.curve.reserved1;
                curvePacket[4] = this.curve.offset;
                curvePacket[5] = this.curve.width;
                curvePacket[6] = this.curve.index;
                curvePacket[7] = this.curve.sign;
                curvePacket[8] = this.curve.reserved2;
                curvePacket[9] = this.curve.mode;

                for (int i = 10; i <= 14; ++i) {
                    curvePacket[i] = 0;
                }

                int sum = 0;

                int i;
                // Byte 15 is still 0 while summing, so in effect the sum covers bytes 0..14.
                for (i = 0; i <= 15; ++i) {
                    sum += curvePacket[i] & 255;
                }

                // 校验字节：使前 16 字节之和的低 8 位为 0
                curvePacket[15] = (byte) (sum & 255);
                // Example: a sum of 0x1A3 gives 0xA3, whose negation 0x5D brings the header total
                // to 0x200.
                curvePacket[15] = (byte) (0 - curvePacket[15] & 255);

                for (i = 0; i < 16; ++i) {
                    curvePacket[i + 16] = this.curve.points[i];
                }
            }

            if (this.blockDirty) {
                this.blockDirty = false;
                // The block packet has the same 16-byte header form, with the checksum in byte 15
                // and no trailing points.
                blockPacket = new byte[16];
                blockPacket[0] = 'Y';
                blockPacket[1] = (byte) 0x95;
                blockPacket[2] = this.block.reserved0;
                blockPacket[3] = this.block.reserved1;
                blockPacket[4] = this.block.level;
                blockPacket[5] = this.block.mode;
                blockPacket[6] = this.block.position;
                blockPacket[7] = this.block.width;
                blockPacket[8] = this.block.color;
                blockPacket[9] = this.block.index;
                blockPacket[10] = this.block.lower;

                for (int k = 11; k <= 14; ++k) {
                    blockPacket[k] = 0;
                }

                int sum = 0;

                int k;
                for (k = 0; k <= 15; ++k) {
                    sum += blockPacket[k] & 255;
                }

                // Same checksum rule as the curve header.
                blockPacket[15] = (byte) (sum & 255);
                blockPacket[15] = (byte) (0 - blockPacket[15] & 255);


            }
        }
        baseHeader = CodecUtil.concat(baseHeader, curvePacket);
        baseHeader = CodecUtil.concat(baseHeader, blockPacket);
        return baseHeader;
    }

    /**
     * Two-pass median filter over signed curve bytes. Each pass first copies workBuffer into
     * filteredData, so neighbours are read from the previous pass and not from values already
     * rewritten in the current one. Only rows 0..15 and columns minX, minX+2, ... up to maxX are
     * rewritten; every other byte is returned as copied from data. dimensions.height is the row
     * stride, while the height argument only limits which neighbour rows are included.
     */
    public byte[] medianFilterBytes(byte[] data, int height, int minX, int maxX) {
        byte[] workBuffer = new byte[data.length];
        byte[] filteredData = new byte[data.length];

        System.arraycopy(data, 0, workBuffer, 0, data.length);

        final int WIDTH = this.state.dimensions.height;
        final int OV_HEIGHT = 16;

        for (int pass = 0; pass < 2; ++pass) {
            System.arraycopy(workBuffer, 0, filteredData, 0, data.length);

            for (int y = 0; y < OV_HEIGHT; ++y) {
                for (int x = minX; x <= maxX; x+=2) {
                    // 3x3 窗口最多收集 9 个点
                    byte[] window = new byte[49];
                    int idx = 0;
                    int negativeCount = 0;

                    // 3x3 窗口，跳过边界
                    for (int dy = y - 1; dy <= y + 1; ++dy) {
                        if (dy < 0 || dy >= height) continue;

                        // x 步长 2，覆盖三个偶数列
                        for (int dx = x - 2; dx <= x + 2; dx += 2) {
                            // Neighbours outside minX..maxX are dropped, so a window at the corner
                            // of the region holds only 4 values.
                            if (dx < minX || dx > maxX) continue;

                            // 收集的同时统计负值个数
                            window[idx] = filteredData[dy * WIDTH + dx];
                            if (window[idx] < 0) {
                                negativeCount++;
                            }
                            idx++;
                        }
                    }

                    // 冒泡排序（从小到大）
                    for (int i = 0; i < idx - 1; ++i) {
                        for (int j = 0; j < idx - 1 - i; ++j) {
                            if (window[j] > window[j + 1]) {
                                byte temp = window[j];
                                window[j] = window[j + 1];
                                window[j + 1] = temp;
                            }
                        }
                    }

                    // 依据负值个数选取负值段或正值段的中位数
                    if (negativeCount >= idx / 2) {
                        // After the ascending sort, the negatives fill window[0..negativeCount-1].
                        // Example: 9 values with 4 negatives pick window[2], the middle negative;
                        // with 3 negatives the pick is window[6 / 2 + 3] = window[6], the middle
                        // of the six non-negative values.
                        workBuffer[y * WIDTH + x] = window[negativeCount / 2];
                    } else {
                        workBuffer[y * WIDTH + x] = window[(idx - negativeCount) / 2 + negativeCount];
                    }
                }
            }
        }

        return workBuffer;
    }

    /**
     * Same two passes, region and copy-before-pass rule as medianFilterBytes, but values are read
     * as 0..255 and the plain median window[idx/2] is kept. With 4 values at a corner, that is the
     * upper of the two middle values.
     */
    public byte[] medianFilterUnsigned(byte[] data, int height, int minX, int maxX) {
        byte[] workBuffer = new byte[data.length];
        byte[] filteredData = new byte[data.length];

        System.arraycopy(data, 0, workBuffer, 0, data.length);

        final int WIDTH = this.state.dimensions.height;
        final int OV_HEIGHT = 16;

        for (int pass = 0; pass < 2; ++pass) {
            System.arraycopy(workBuffer, 0, filteredData, 0, data.length);

            for (int y = 0; y < OV_HEIGHT; ++y) {
                for (int x = minX; x <= maxX; x+=2) {
                    // 3x3 窗口最多收集 9 个点
                    int[] window = new int[49];
                    int idx = 0;

                    // 3x3 窗口，跳过边界
                    for (int dy = y - 1; dy <= y + 1; ++dy) {
                        if (dy < 0 || dy >= height) continue;

                        // x 步长 2，只收集三个偶数列的点
                        for (int dx = x - 2; dx <= x + 2; dx += 2) {
                            if (dx < minX || dx > maxX) continue;

                            window[idx++] = filteredData[dy * WIDTH + dx] & 0xFF;
                        }
                    }

                    // 冒泡排序（从小到大）
                    for (int i = 0; i < idx - 1; ++i) {
                        for (int j = 0; j < idx - 1 - i; ++j) {
                            if (window[j] > window[j + 1]) {
                                int temp = window[j];
                                window[j] = window[j + 1];
                                window[j + 1] = temp;
                            }
                        }
                    }

                    // 取中位数作为结果
                    workBuffer[y * WIDTH + x] = (byte) (window[idx / 2] & 0xFF);
                }
            }
        }

        return workBuffer;
    }

    @Override
    public byte[] applyHeaderBits(int mode) {
        byte[] header = super.applyHeaderBits(mode);
        if(header!=null&&header.length>=4){
            int typeCode = 0;
            switch (this.frameType) {
                case 7:
                    typeCode = 3;
                    break;
                case 5:
                case 6:
                    typeCode = 2;
            }
            // OR only sets bits. Type 7 sets bits 2 and 3, types 5 and 6 set bit 3, and other
            // types leave byte 2 unchanged. Headers shorter than 4 bytes are returned untouched.
            header[2] = (byte) (header[2] | (typeCode << 2));
        }
        return header;
    }

    /**
     * Nothing happens while paused or when parse returns below 2. processFrame runs before any
     * frame-type check, so it runs even for frames dropped later. Types 0 and 1 are dropped on
     * status 3 and all other types on status 2; types other than 0, 1, 5, 6 and 7 are always
     * dropped.
     */
    @Override
    public void onFrameReceived(byte[] frameStream) {
        if (!isPaused()) {
            int status = this.packetParser.parse(frameStream);
            if (status >= 2) {
                FrameInfo frameInfo;
                EmptyFrame baseFrame;
                byte[] image = this.packetParser.getImageData();

                byte[] processedImage = this.state.processFrame(image);
                byte[] lineData = this.packetParser.getLineData();
                // Logging is switched on for type-7 frames and off for every other type that
                // reaches this point.
                if(this.frameType == 7){
                    Logger.instance.setEnabled(true);
                }else{
                    Logger.instance.setEnabled(false);
                }
                if (this.frameType == 0 || this.frameType == 1) {
                    if (status == 3) {
                        return;
                    }
                    baseFrame = new EmptyFrame();
                    frameInfo = baseFrame;
                } else if (status == 2) {
                    return;
                } else {
                    int minX;
                    int maxX;
                    int i;
                    int x;
                    int col;
                    int Z;
                    if (this.frameType == 5) {
                        ColorFrameInfo colorFrame = new ColorFrameInfo();
                        baseFrame = colorFrame;
                        frameInfo = baseFrame;
                        ColorFrameInfo.ColorFrameData info = new ColorFrameInfo.ColorFrameData();
                        // The region comes from the encoded curve bytes: offset 48 and width 34
                        // give startX 100 and endX 100 + 30 * 2 = 160.
                        info.startX = this.curveOffset();
                        info.endX = this.curveOffset() + ((this.curve.width & 0xFF) - 4) * 2;
                        // Rows are bounded by 16, matching the 16 sampled curve rows that the
                        // fusion and expansion below read from lineData.
                        byte[] _curve = this.medianFilterBytes(lineData, 16, info.startX, info.endX);
                        // 与上一帧的曲线数据融合
                        if (this.prevCurve != null && prevCurve.length==_curve.length) {
                            byte[] temp = new byte[_curve.length];
                            for (int row = 0; row < 16; row++) {
                                for (col = 0; col < this.state.dimensions.height; col += 2) {
                                    Z = row * this.state.dimensions.height + col;
                                    // Fusion uses the column count as the row stride, as the
                                    // filter does, and touches only the even columns of the first
                                    // 16 rows. Other cells of temp stay 0. Both positive: keep a
                                    // larger current value, otherwise average the halves, e.g.
                                    // 7/2 + 5/2 = 5. Both negative mirrors this toward the more
                                    // negative value.
                                    if (_curve[Z] > 0 && prevCurve[Z] > 0) {
                                        if (_curve[Z] > prevCurve[Z]) {
                                            temp[Z] = _curve[Z];
                                        } else {
                                            temp[Z] = (byte) ((_curve[Z] / 2) + (prevCurve[Z] / 2));
                                        }
                                    } else if (_curve[Z] < 0 && prevCurve[Z] < 0) {
                                        if (_curve[Z] < prevCurve[Z]) {
                                            temp[Z] = _curve[Z];
                                        } else {
                                            temp[Z] = (byte) ((_curve[Z] / 2) + (prevCurve[Z] / 2));
                                        }
                                    } else if (_curve[Z] == 0) {
                                        // A zero current value halves the previous one, so a cell
                                        // at 9 fades to 4 and then to 2 over two empty frames.
                                        // Values of opposite sign keep the current value.
                                        temp[Z] = (byte) (prevCurve[Z] / 2);
                                    } else {
                                        temp[Z] = _curve[Z];
                                    }
                                }
                            }
                            this.prevCurve = temp;
                            _curve = temp;
                        } else {
                            // With no usable previous frame, or after a size change, the filtered
                            // data is kept unblended as the reference for the next frame.
                            this.prevCurve = _curve;
                        }


                        info.steer = this.signCode();
                        info.points = this.curveValues();
                        info.gain = this.curve.mode & 255;
                        info.index = this.curve.index & 255;
                        info.firstPoint = this.firstCurveValue();
                        info.lastPoint = this.lastCurveValue();


                        int[] setY = info.points;
                        minX = info.startX / 2;
                        minX *= 2;
                        maxX = info.endX / 2;
                        maxX *= 2;
                        int firstRow = setY[0];
                        int lastRow = setY[15];
                        // rowSpan counts rows from the first to the last sample point inclusive:
                        // points from 10 to 40 give 31, so 31 rows of dimensions.height bytes are
                        // produced.
                        int rowSpan = lastRow - firstRow + 1;
                        byte[] expanded;
                        // With points from setCurveRange, a span of 16 means the points are
                        // consecutive rows, so the 16 filtered rows are used as they are.
                        if (rowSpan <= 16) {
                            expanded = new byte[_curve.length];
                            System.arraycopy(_curve, 0, expanded, 0, _curve.length);
                        } else {
                            // 在相邻的两条采样行之间插值，展开到完整高度
                            int width = this.state.dimensions.height;
                            // b and c index the sample points around row i. rowBuffer is reused
                            // across rows, so in interpolated rows the columns outside minX..maxX
                            // keep the bytes of the most recently copied sample row.
                            int b=0, c=1;
                            byte[] rowBuffer = new byte[width];
                            expanded = new byte[rowSpan * width];

                            for (i = firstRow; i <= lastRow; i++) {
                                if (i==setY[b]) {
                                    System.arraycopy(_curve, b*width, rowBuffer, 0, width);
                                }else if(i==setY[c]) {
                                    System.arraycopy(_curve, c*width, rowBuffer, 0, width);
                                    b++;
                                    c++;
                                }else{
                                    int y0 = setY[b];
                                    int y1 = setY[c];
                                    // Example: points 10 and 13 at row 11 give w0 = 2/3 and w1 =
                                    // 1/3.
                                    float w0 = (float) (y1 - i) / (y1 - y0);
                                    float w1 = 1.0F - w0;
                                    for (x = minX; x <= maxX; x += 2) {
                                        float v0 = _curve[b * width + x] * w0;
                                        float v1 = _curve[c * width + x] * w1;
                                        // Same-sign terms are summed; otherwise only the larger
                                        // weighted term is kept. Samples 30 and -12 with those
                                        // weights give v0 20 and v1 -4, so the result is 20 and
                                        // not 16.
                                        if (v0 > 0.0F && v1 > 0.0F || v0 < 0.0F && v1 < 0.0F) {
                                            rowBuffer[x] = (byte) (v0 + v1);
                                        } else if (Math.abs(v0) > Math.abs(v1)) {
                                            rowBuffer[x] = (byte) v0;
                                        } else {
                                            rowBuffer[x] = (byte) v1;
                                        }
                                    }
                                }
                                // 奇数列由左右相邻的偶数列推出
                                for (x = minX + 1; x <= maxX; x += 2) {
                                    // This pass also runs on sample rows and replaces their odd
                                    // columns; x + 1 reaches at most maxX. Example: left 10 and
                                    // right 20 give 15, while left -6 and right 4 give -6.
                                    byte left = rowBuffer[x - 1];
                                    byte right = rowBuffer[x + 1];
                                    if (left > 0 && right > 0 || left < 0 && right < 0) {
                                        rowBuffer[x] = (byte) ((left + right) / 2);
                                    } else if (Math.abs(left) > Math.abs(right)) {
                                        rowBuffer[x] = left;
                                    } else {
                                        rowBuffer[x] = right;
                                    }
                                }
                                // Output row i starts at offset (i - firstRow) * width.
                                System.arraycopy(rowBuffer, 0, expanded, (i - firstRow) * width, width);
                            }
                        }
                        info.data = expanded;
                        colorFrame.params = info;
                    } else {

                        if (this.frameType == 6) {
                            CurveFrame16 curveFrame = new CurveFrame16();
                            baseFrame = curveFrame;
                            frameInfo = baseFrame;
                            //提取曲线数据
                            CurveFrame16.CurveFrame16Data info = new CurveFrame16.CurveFrame16Data();
                            info.startX = curveOffset();
                            info.endX = curveOffset() + ((curve.width & 0xFF) - 4) * 2;
                            // Same column bounds and 16-row limit as the type-5 path, with bytes
                            // read as 0..255.
                            byte[] _curve = this.medianFilterUnsigned(lineData, 16, info.startX, info.endX);
                            // 与上一帧的曲线数据融合
                            if (this.prevCurveAlt != null && prevCurveAlt.length==_curve.length) {
                                byte[] temp = new byte[_curve.length];
                                for (int row = 0; row < 16; row++) {
                                    for (col = 0; col < this.state.dimensions.height; col += 2) {
                                        Z = row * this.state.dimensions.height + col;
                                        // A larger current value is kept; otherwise the halves are
                                        // averaged, so current 100 and previous 200 give 150,
                                        // which becomes the next reference.
                                        if ((_curve[Z] & 0xFF)  > (prevCurveAlt[Z] & 0xFF) ) {
                                            temp[Z] = _curve[Z];
                                        } else {
                                            temp[Z] = (byte) ((_curve[Z] & 0xFF) / 2 + (prevCurveAlt[Z] & 0xFF) / 2);
                                        }
                                    }
                                }
                                this.prevCurveAlt = temp;
                                _curve = temp;
                            } else {
                                // As in the type-5 path, the unblended data becomes the reference
                                // when no previous frame of matching size exists.
                                this.prevCurveAlt = _curve;
                            }
                            info.steer = signCode();
                            info.points = curveValues();
                            info.gain = curve.mode & 0xFF;
                            info.index = curve.index & 0xFF;
                            info.firstPoint = firstCurveValue();
                            info.lastPoint = lastCurveValue();


                            int[] setY = info.points;
                            minX = info.startX / 2;
                            minX *= 2;
                            maxX = info.endX / 2;
                            maxX *= 2;
                            int firstRow = setY[0];
                            int lastRow = setY[15];
                            int rowSpan = lastRow - firstRow + 1;
                            byte[] expanded;
                            if (rowSpan <= 16) {
                                expanded = new byte[_curve.length];
                                System.arraycopy(_curve, 0, expanded, 0, _curve.length);
                            } else {
                                // 在相邻的两条采样行之间插值，展开到完整高度
                                int width = this.state.dimensions.height;
                                int b=0, c=1;
                                byte[] rowBuffer = new byte[width];
                                expanded = new byte[rowSpan * width];

                                for (i = firstRow; i <= lastRow; i++) {
                                    if (i==setY[b]) {
                                        System.arraycopy(_curve, b*width, rowBuffer, 0, width);
                                    }else if(i==setY[c]) {
                                        System.arraycopy(_curve, c*width, rowBuffer, 0, width);
                                        b++;
                                        c++;
                                    }else{
                                        int y0 = setY[b];
                                        int y1 = setY[c];
                                        float w0 = (float) (y1 - i) / (y1 - y0);
                                        float w1 = 1.0F - w0;
                                        for (x = minX; x <= maxX; x += 2) {
                                            // A plain weighted sum truncated to int: samples 90
                                            // and 30 with w0 = 2/3 give 60 + 10 = 70.
                                            float v0 = (_curve[b * width + x] & 0xFF) * w0;
                                            rowBuffer[x] = (byte) ((int) ((_curve[c * width + x] & 0xFF) * w1 + v0) & 0xFF);
                                        }
                                    }
                                    // 奇数列取左右相邻偶数列的平均值
                                    for (x = minX + 1; x <= maxX; x += 2) {
                                        // Example: neighbours 10 and 21 give (10 + 21) / 2 = 15.
                                        rowBuffer[x] = (byte) (((rowBuffer[x - 1] & 0xFF) + (rowBuffer[x + 1] & 0xFF)) / 2 & 0xFF);
                                    }
                                    System.arraycopy(rowBuffer, 0, expanded, (i - firstRow) * width, width);
                                }
                            }
                            info.data = expanded;
                            curveFrame.data = info;

                        } else if (this.frameType == 7) {
                            BeamData beamData = new BeamData();
                            baseFrame = beamData;
                            frameInfo = baseFrame;
                            BeamData.BlockFrameData info = new BeamData.BlockFrameData();
                            // lineData holds 8 segments of 512 bytes followed by 12288 bytes of
                            // beam code data, so it must be at least 16384 bytes long or
                            // System.arraycopy throws.
                            byte[] segments = new byte[4096];
                            System.arraycopy(lineData, 0, segments, 0, 4096);
                            int count = 0;

                            // 统计前 16 字节不全为 0xFF 的段数
                            for (int seg = 0; seg < 8; ++seg) {
                                boolean z = true;

                                for (int i4 = 0; i4 < 16; ++i4) {
                                    if (segments[seg * 512 + i4] != -1) {
                                        z = false;
                                        break;
                                    }
                                }

                                if (!z) {
                                    ++count;
                                }
                            }

                            // Only the first count segments are copied: if segments 0..2 hold data
                            // and 3..7 start with sixteen 0xFF bytes, spectrum is 1536 bytes.
                            byte[] spectrum = new byte[count * 512];
                            System.arraycopy(segments, 0, spectrum, 0, count * 512);
                            info.curveData = spectrum;
                            info.lineFrequency = this.state.probe.lineFrequencies[this.probeDepthIndex];
                            byte[] beamCodeData = new byte[12288];
                            System.arraycopy(lineData, 4096, beamCodeData, 0, 12288);
                            CurveSolver solver = CurveSolver.instance;
                            // The line frequency of the current depth is set on the shared
                            // CurveSolver before solve is called.
                            solver.setLineFrequency(info.lineFrequency);
                            info.values = solver.solve(beamCodeData);
                            // startX doubles the halved position byte, while width is
                            // scaledBlockWidth in block-size units, so endX adds a scaled width to
                            // an unscaled position.
                            info.startX = (this.block.position & 255) * 2;
                            info.width = this.scaledBlockWidth();
                            info.endX = info.startX + info.width;
                            info.level = this.blockLevelCode();
                            int beamSign;
                            // Decodes the byte written by setBlockMode: 0 (negative) gives -7, 1
                            // (positive) gives 7, and 2 or any other value gives 0.
                            switch (this.block.mode) {
                                case 0:
                                    beamSign = -7;
                                    break;
                                case 1:
                                    beamSign = 7;
                                    break;
                                default:
                                    beamSign = 0;
                            }


                            info.steer = beamSign;
                            info.upper = this.block.upper;
                            info.gain = this.block.lower & 255;
                            info.angle = this.state.flowAngle;
                            info.index = this.block.index & 255;
                            beamData.pwParams = info;
                        } else {
                            return;
                        }
                    }
                }

                // These shared fields are filled for every frame that gets this far, including the
                // EmptyFrame of types 0 and 1.
                frameInfo.blackBody = this.packetParser.blackBody;
                frameInfo.imageState = this.state;
                frameInfo.depthIndex = this.probeDepthIndex;
                frameInfo.ispParams = this.ispParams;
                baseFrame.mipiCount = this.mipiCounter.count;
                baseFrame.redBoxPosition = this.getRedBoxPosition();
                baseFrame.yellowLinePosition = this.getYellowLinePosition();
                baseFrame.previewCount = this.previewCount;
                // The frame is passed on only when the processed image length equals width *
                // height; otherwise it is dropped without notice.
                if (this.state.dimensions.width > 0 && this.state.dimensions.height > 0
                        && this.state.dimensions.width * this.state.dimensions.height == processedImage.length)
                {
                    CurveFitter curveFitter = CurveFitter.getInstance();
                    curveFitter.setPreviewCount(baseFrame.previewCount);
                    curveFitter.setCounter(this.counterValue);
                    frameInfo.imageData = curveFitter.fit(processedImage, this.state.dimensions.width, this.state.dimensions.height);
                    // Type-1 frames are converted with markerIndex after fitting; a null result
                    // drops the frame.
                    if (this.frameType == 1) {
                        frameInfo = FrameFactory.convert(frameInfo, this.markerIndex);
                        if (frameInfo == null) {
                            return;
                        }
                    }

                    if (this.frameListener != null) {
                        this.frameListener.onFrame(frameInfo);
                    }

                }
            }
        }
    }

    /**
     * Only deactivation changes anything: it turns logging off, and reactivation leaves it
     * unchanged until the next frame sets it by type.
     */
    @Override
    public void onSessionState(boolean active) {
        if (!active) {
            Logger.instance.setEnabled(false);
        }

    }

    /**
     * Same value as element 15 of curveValues.
     */
    public int lastCurveValue() {
        return this.curve.points[15] & 255;
    }

    public int firstCurveValue() {
        return this.curve.points[0] & 255;
    }

    /**
     * Returns an unsigned copy of all 16 points, so changing the returned array does not alter the
     * curve bytes.
     */
    public int[] curveValues() {
        int[] res = new int[16];
        for(int i=0; i<16; i++) {
            res[i] = this.curve.points[i] & 255;
        }
        return res;
    }

    /**
     * The decoded value is always even, so the regions of types 5 and 6 start on an even column.
     */
    public int curveOffset() {
        return ((this.curve.offset & 255) + 2) * 2;
    }

    /**
     * Decodes the byte from setCurveSign; byte 2, written for a zero sign, matches no case and
     * returns 0.
     */
    public int signCode() {
        int curveSign = 0;
        switch (this.curve.sign) {
            case 0:
                curveSign = -7;
                break;
            case 1:
                curveSign = 7;
        }
        return curveSign;
    }

    public int blockLevelCode() {
        return this.block.level & 255;
    }

    /**
     * Fields are in packet order: reserved0 and reserved1 go to curve packet bytes 2 and 3, offset
     * through mode to bytes 4..9, and points to bytes 16..31.
     */
    public static class CurveParams {
        public byte reserved0 = 0;
        public byte reserved1 = 0;
        public byte offset;
        public byte width;
        public byte index;
        public byte sign;
        public byte reserved2;
        public byte mode;
        public byte[] points;

        public CurveParams() {
            this.points = new byte[16];
        }
    }

    /**
     * level through lower map, in declaration order, to block packet bytes 4..10; upper is not
     * part of the packet.
     */
    public static class BlockParams {
        public byte reserved0;
        public byte reserved1;
        public byte level;
        public byte mode;
        public byte position;
        public byte width;
        public byte color;
        public byte index;
        public byte lower;
        public int upper;

        public BlockParams() {
            this.reserved0 = 0;
            this.reserved1 = 0;
        }
    }
}
