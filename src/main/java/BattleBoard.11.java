import java.util.Random;

public final class BattleBoard {
  private void relaxCell(int i, int lst, boolean propagate) {
    if (this.attackTable[3][this.cellData[i + 2323]] <= 0) {
      if (lst == 0 && propagate)
        searchFrom(this.cellData[i + 0], this.cellData[i + 101], this.attackTable[1][this.cellData[i + 2323]], (i - 1) / 50); 
      return;
    } 
    if (lst > 0 && this.cellData[1919 + lst * 101 + i] != this.accumAc)
      this.cellData[i + 2828] = (byte)(this.cellData[i + 2828] & (1 << lst - 1 ^ 0xFFFFFFFF)); 
    this.cellData[1919 + lst * 101 + i] = (byte)this.accumAc;
    if (this.accumAc <= 100)
      this.cellData[3131 + lst * 101 + i] = (this.accumAc > 0) ? this.cellData[3030 + this.accumAc] : this.cellData[5858 - this.accumAc]; 
    if (lst == 0) {
      this.cellData[i + 1717] = (byte)this.accumAa;
      this.cellData[i + 1818] = (byte)this.accumAb;
      this.cellData[i + 1111] = 0;
      this.cellData[i + 707] = this.cellData[i + 404];
      if (i == this.cellIndex2) {
        this.bestValue2 = (this.cellData[1919 + this.cellIndex2] != 0) ? this.attackTable[3][this.cellData[2323 + this.cellIndex2]] : 0;
        this.bestScore = cellValue(0);
      } 
      if (propagate)
        searchFrom(this.cellData[i + 0], this.cellData[i + 101], this.attackTable[1][this.cellData[i + 2323]], (i - 1) / 50); 
    } 
  }
  
  private static boolean debugMode = false;
  
  private byte[][] cellLinks;
  
  private int turnIndex;
  
  byte mapHeight;
  
  private byte bestValue;
  
  private byte packetFlagB;
  
  private byte colArg;
  
  private byte packetFlagD;
  
  private int side;
  
  private int cellIndex2;
  
  private int bestValue2;
  
  private int bestScore;
  
  boolean[] activated = new boolean[3];
  
  byte[][] regions = new byte[3][41];
  
  int[] equipTimes = new int[3];
  
  Random random;
  
  private byte fieldI;
  
  // Head of each 8x8 bucket's linked list of cells, per group.
  private byte[][][] headIndex = new byte[5][8][8];
  
  // Next cell in the same bucket, per group; -1 ends the list.
  private byte[][] nextIndex = new byte[5][50];
  
  private int accumI;
  
  private int accumJ;
  
  private int accumK;
  
  int outputCount;
  
  private int accumL;
  
  private int accumM;
  
  private int accumO;
  
  private int accumP;
  
  private int accumQ;
  
  private int accumR;
  
  private int accumS;
  
  private int accumT;
  
  private int accumU;
  
  private int accumV;
  
  private int accumW;
  
  private int accumX;
  
  private int accumAa;
  
  private int accumAb;
  
  private int accumAc;
  
  private int accumAd;
  
  private int accumAe;
  
  private int accumAf;
  
  private int accumAg;
  
  private int accumAh;
  
  private byte[] lookupTable;
  
  private short[] offsets;
  
  private byte[] cellData;
  
  private byte[][] attackTable;
  
  private byte[][] adjustedValues;
  
  private static short BASE_TWO = 129;
  
  private static short baseDelay = 131;
  
  int bestScore2;
  
  byte[] costTable3;
  
  private short[] costTable = new short[] { 1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811 };
  
  GameCanvas board;
  
  private static boolean paused2 = false;
  
  private static byte modeSeven = 7;
  
  private static short codebookOffsetB = 132;
  
  final void initBuckets() {
    try {
      for (int j = 0; j < 5; j++) {
        for (int k = 0; k < 8; k++) {
          for (int l = 0; l < 8; l++)
            this.headIndex[j][k][l] = -1; 
        } 
      } 
      for (int i = 0; i < 4; i++) {
        int n = (i < 2) ? 0 : 5252;
        int p = (i < 2) ? 101 : 5353;
        int m = (i < 2) ? 1616 : 5454;
        for (int k = this.lookupTable[this.offsets[10] + i]; k <= this.lookupTable[this.offsets[11] + i]; k++) {
          if ((this.cellData[m + k] + 1 & 0xFF) > 1) {
            int col = this.cellData[n + k] >> 4;
            int row = this.cellData[p + k] >> 4;
            int idx = k - this.lookupTable[this.offsets[10] + i];
            this.nextIndex[i][idx] = this.headIndex[i][row][col];
            this.headIndex[i][row][col] = (byte)idx;
          } 
        } 
      } 
    } catch (Exception ignored) {}
  }
  
  final void linkCell(int i) {
    int row = 0, n = 0, p = 0;
    try {
      int col;
      if (i > 0) {
        col = (i - 1) / 50;
        n = this.cellData[i + 0] >> 4;
        p = this.cellData[i + 101] >> 4;
      } else {
        i = -i;
        col = (i - 1) / 50 + 2;
        n = this.cellData[i + 5252] >> 4;
        p = this.cellData[i + 5353] >> 4;
      } 
      int k = i - this.lookupTable[this.offsets[10] + col];
      this.nextIndex[col][k] = this.headIndex[col][p][n];
      this.headIndex[col][p][n] = (byte)k;
    } catch (Exception ignored) {}
  }
  
  private void unlinkCell(int i) {
    int row = 0, n = 0, p = 0;
    int col;
    if (i > 0) {
      col = (i - 1) / 50;
      n = this.cellData[i + 0] >> 4;
      p = this.cellData[i + 101] >> 4;
    } else {
      i = -i;
      col = (i - 1) / 50 + 2;
      n = this.cellData[i + 5252] >> 4;
      p = this.cellData[i + 5353] >> 4;
    } 
    int k = i - this.lookupTable[this.offsets[10] + col];
    if (this.headIndex[col][p][n] != k) {
      byte link = this.headIndex[col][p][n];
      while (link != -1) {
        if (this.nextIndex[col][link] == k) {
          this.nextIndex[col][link] = this.nextIndex[col][k];
          break;
        } 
        link = this.nextIndex[col][link];
      } 
    } else {
      this.headIndex[col][p][n] = this.nextIndex[col][k];
    } 
    this.nextIndex[col][k] = -1;
  }
  
  private void expandSquare() {
    if (this.attackTable[3][this.cellData[2323 + this.cellIndex2]] <= 0)
      return; 
    for (this.accumAd = 0; this.accumAd < 4; this.accumAd++) {
      if ((this.accumAd != 0 || (this.cellData[1515 + this.cellIndex2] <= 0 && (this.cellData[1919 + this.cellIndex2] <= 0 || this.cellData[1919 + this.cellIndex2] > 100 || this.bestScore > this.bestValue2))) && (this.accumAd <= 0 || (this.lookupTable[this.offsets[34] + this.cellData[2323 + this.cellIndex2] * 3 + this.accumAd - 1] != -1 && (this.cellData[1919 + this.cellIndex2] == 0 || this.cellData[1919 + this.cellIndex2] != this.cellData[1919 + this.accumAd * 101 + this.cellIndex2]) && (this.cellData[1919 + this.cellIndex2] != 0 || this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] <= 0)))) {
        if (this.accumAd > 0 && this.cellData[1919 + this.cellIndex2] != 0 && this.cellData[1919 + this.cellIndex2] <= 100 && this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] > 100) {
          this.cellData[2828 + this.cellIndex2] = (byte)(this.cellData[2828 + this.cellIndex2] & (1 << this.accumAd - 1 ^ 0xFFFFFFFF));
          this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] = 0;
        } 
        if (this.accumAd <= 0 || this.cellData[1919 + this.cellIndex2] == 0 || this.bestScore > this.adjustedValues[1][this.lookupTable[this.offsets[34] + this.cellData[2323 + this.cellIndex2] * 3 + this.accumAd - 1]] || (this.cellData[1414 + this.cellIndex2] != 0 && !canUseTable(getTileCost(0), this.accumAd))) {
          int sense = 4;
          if (this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] != 0 && this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] <= 100)
            sense = 2; 
          int param = (this.accumAd == 0 && (0x1C000 & 1 << this.cellData[2323 + this.cellIndex2]) == 0 && (this.cellData[2828 + this.cellIndex2] & 0x40) == 0) ? Math.max(this.attackTable[1][this.cellData[2323 + this.cellIndex2]], this.attackTable[3][this.cellData[2323 + this.cellIndex2]]) : ((this.accumAd > 0) ? this.adjustedValues[1][this.lookupTable[this.offsets[34] + this.cellData[2323 + this.cellIndex2] * 3 + this.accumAd - 1]] : this.attackTable[3][this.cellData[2323 + this.cellIndex2]]);
          computeBounds(this.cellData[0 + this.cellIndex2], this.cellData[101 + this.cellIndex2], param);
          for (this.accumI = this.side ^ 0x1; this.accumI < sense; this.accumI += 2) {
            this.outputCount = this.accumI;
            if (scanRegion(this.cellData[0 + this.cellIndex2], this.cellData[101 + this.cellIndex2], 0, param, this.attackTable[3][this.cellData[2323 + this.cellIndex2]])) {
              relaxCell(this.cellIndex2, this.accumAd, true);
              break;
            } 
          } 
        } else {
          if (this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] != this.cellData[1919 + this.cellIndex2])
            this.cellData[2828 + this.cellIndex2] = (byte)(this.cellData[2828 + this.cellIndex2] & (1 << this.accumAd - 1 ^ 0xFFFFFFFF)); 
          this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] = this.cellData[1919 + this.cellIndex2];
          this.cellData[3131 + this.accumAd * 101 + this.cellIndex2] = this.cellData[3131 + this.cellIndex2];
        } 
      } 
    } 
  }
  
  private void searchTarget(byte kind) {
    byte param = this.adjustedValues[1][kind];
    computeBounds(this.cellData[5252 + this.cellIndex2], this.cellData[5353 + this.cellIndex2], param);
    for (this.accumI = this.side ^ 0x1; this.accumI < 4; this.accumI += 2) {
      this.outputCount = this.accumI;
      if (scanRegion(this.cellData[5252 + this.cellIndex2], this.cellData[5353 + this.cellIndex2], -1, param, 0)) {
        this.cellData[5757 + this.cellIndex2] = (byte)this.accumAc;
        this.cellData[5959 + this.cellIndex2] = (this.accumAc > 0) ? this.cellData[3030 + this.accumAc] : this.cellData[5858 - this.accumAc];
        this.cellData[7070 + this.cellIndex2] = (byte)getTileValue();
        break;
      } 
    } 
  }
  
  private void searchFrom(byte x, byte y, int radius, int group) {
    computeBounds(x, y, radius);
    this.outputCount = group;
    scanRegion(x, y, 1, radius, 0);
  }
  
  // Bucket range (16 units per bucket) covered by a square of the given radius.
  final void computeBounds(byte x, byte y, int radius) {
    this.accumO = 127;
    this.accumU = clampBetween(x - radius >> 4, 0, 7);
    this.accumV = clampBetween(x + radius >> 4, 0, 7);
    this.accumW = clampBetween(y - radius >> 4, 0, 7);
    this.accumX = clampBetween(y + radius >> 4, 0, 7);
  }
  
  final boolean scanRegion(byte x, byte y, int action, int range, int reach) {
    int i = (this.outputCount < 2) ? 0 : 5252;
    int j = (this.outputCount < 2) ? 101 : 5353;
    int k = (this.outputCount < 2) ? 1616 : 5454;
    byte bestPriority = -1;
    if (action != 1)
      this.accumAc = 0; 
    for (this.accumJ = this.accumU; this.accumJ <= this.accumV; this.accumJ++) {
      for (this.accumK = this.accumW; this.accumK <= this.accumX; this.accumK++) {
        for (this.accumL = this.headIndex[this.outputCount][this.accumK][this.accumJ]; this.accumL >= 0; this.accumL = this.nextIndex[this.outputCount][this.accumL]) {
          this.accumM = this.accumL + this.lookupTable[this.offsets[10] + this.outputCount];
          this.accumQ = (this.outputCount >= 2) ? clampBetween(x, this.cellData[6363 + this.accumM], this.cellData[6363 + this.accumM] + this.board.tileStats[18][this.cellData[5656 + this.accumM]] - 1) : this.cellData[i + this.accumM];
          this.accumR = (this.outputCount >= 2) ? clampBetween(y, this.cellData[6464 + this.accumM], this.cellData[6464 + this.accumM] + this.board.tileStats[19][this.cellData[5656 + this.accumM]] - 1) : this.cellData[j + this.accumM];
          int objSide;
          if ((
            this.board.mode >= 2 || (
            objSide = ((action == 1) ? (this.outputCount & 0x1) : ((this.outputCount & 0x1) ^ 0x1))) == this.board.currentPlayer || (this.board.occupancy[objSide][1][this.accumQ >> 5][this.accumR] >> (this.accumQ & 0x1F) & 0x1) != 0) && (this.board.mode != 2 || (((int[])null)[this.accumR] >> (this.accumQ & 0x1F) & 0x1) != 0)) {
            this.accumS = this.accumQ - x;
            this.accumT = this.accumR - y;
            this.accumP = (this.lookupTable[this.offsets[4] + ((this.accumT >= -15 && this.accumT <= 15) ? (15 + this.accumT) : 0) * 31 + ((this.accumS >= -15 && this.accumS <= 15) ? (15 + this.accumS) : 0)] & 0xFF) >> 3;
            if (action <= 0) {
              if ((this.cellData[k + this.accumM] + 1 & 0xFF) <= 1 || this.accumP > range)
                continue; 
              if (action >= 0 && this.accumAd != 0 && this.cellData[1414 + this.cellIndex2] != 0 && !canUseTable(this.lookupTable[this.offsets[4] + (15 + this.accumT) * 31 + 15 + this.accumS] & 0x7, this.accumAd))
                continue; 
              this.accumP = (this.accumP + range - 1) % (range + 1);
              byte priority = (this.outputCount < 2) ? this.lookupTable[this.offsets[42] + this.cellData[2323 + this.accumM]] : ((this.lookupTable[this.offsets[60] + this.cellData[5656 + this.accumM]] >= 0) ? (byte)1 : (byte)0);
              if (priority > bestPriority || (this.accumP < this.accumO && priority == bestPriority)) {
                this.accumO = this.accumP;
                bestPriority = priority;
                this.accumAa = (this.outputCount >= 2 && reach > 1) ? this.cellData[i + this.accumM] : this.accumQ;
                this.accumAb = (this.outputCount >= 2 && reach > 1) ? this.cellData[j + this.accumM] : this.accumR;
                this.accumAc = this.accumM * (1 - (this.outputCount & 0xFE));
              } 
              continue;
            } 
            if (action == 1) {
              if (this.accumP <= range && this.cellData[1515 + this.accumM] <= 0 && this.cellData[1919 + this.accumM] == 0 && (this.cellData[2929 + this.accumM] & 0x60) == 0)
                relaxCell(this.accumM, 0, false); 
              continue;
            } 
            if (this.accumP > range)
              continue; 
            this.accumAc += this.cellData[1616 + this.accumM];
            if (this.accumAc >= action)
              return true; 
          } 
        } 
      } 
    } 
    if (action <= 1 && this.accumO < 127)
      return true; 
    return false;
  }
  
  final void refreshState() {
    for (int i = 0; i < 4; i++) {
      for (int k = 0; k < 128; k++)
        this.board.occupancy[this.side][1][i][k] = 0; 
    } 
    for (int j = this.side * 50 + 1; j <= (this.side + 1) * 50; j++) {
      if (this.cellData[j + 1616] != 0)
        markRadius(this.cellData[j + 0], this.cellData[j + 101], this.attackTable[1][this.cellData[j + 2323]]); 
    } 
    for (int j = (this.side ^ 0x1) * 50; j <= ((this.side ^ 0x1) + 1) * 50; j++) {
      if (this.cellData[j + 1616] != 0 && (this.cellData[j + 2828] & 0x7) != 0)
        markRadius(this.cellData[j + 0], this.cellData[j + 101], 0); 
    } 
    for (int j = this.side * 50 + 1; j <= (this.side + 1) * 50; j++) {
      if (this.cellData[j + 5454] != 0) {
        if ((this.cellData[j + 6060] & 0x1) == 0) {
          markRadius(this.cellData[j + 5252], this.cellData[j + 5353], this.costTable3[this.cellData[j + 5656]]);
        } else {
          markRows(this.cellData[j + 6363], this.cellData[j + 6464], this.board.tileStats[18][this.cellData[j + 5656]], this.board.tileStats[19][this.cellData[j + 5656]]);
        } 
      } 
    } 
    for (int j = (this.side ^ 0x1) * 50; j <= ((this.side ^ 0x1) + 1) * 50; j++) {
      if (this.cellData[j + 5454] != 0 && this.cellData[j + 5757] != 0)
        markRows(this.cellData[j + 6363], this.cellData[j + 6464], this.board.tileStats[18][this.cellData[j + 5656]], this.board.tileStats[19][this.cellData[j + 5656]]); 
    } 
    if (this.bestValue >= 0) {
      markRadius(this.packetFlagB, this.colArg, this.packetFlagD);
      this.bestValue = (byte)(this.bestValue + 1);
      if (this.bestValue >= 13)
        this.bestValue = -1; 
    } 
    for (int i = 0; i < 4; i++) {
      for (int k = 0; k < 128; k++)
        this.board.occupancy[this.side][0][i][k] |= this.board.occupancy[this.side][1][i][k]; 
    } 
  }
  
  final void markRadius(int i, int n, int th) {
    for (this.accumAe = 0; this.accumAe <= th << 1; this.accumAe++) {
      if (n - th + this.accumAe < 0)
        continue; 
      if (n - th + this.accumAe >= this.mapHeight)
        return; 
      this.accumAh = Math.min(this.lookupTable[this.offsets[6] + 15 - th + this.accumAe] - this.lookupTable[this.offsets[7] + th], (th << 1) + 1);
      markSpan(i - (this.accumAh >> 1), n - th + this.accumAe, this.accumAh);
    } 
  }
  
  private void markRows(int i, int n, int w, int r) {
    for (this.accumAe = 0; this.accumAe < r; this.accumAe++) {
      if (n + this.accumAe < 0)
        continue; 
      if (n + this.accumAe >= this.mapHeight)
        return; 
      markSpan(i, n + this.accumAe, w);
    } 
  }
  
  // Sets w bits starting at column i in row n, split across four 32-bit words.
  private void markSpan(int i, int n, int w) {
    int region = (1 << w) - 1;
    for (this.accumAf = 0; this.accumAf < 4; this.accumAf++) {
      this.accumAg = 0;
      if (i >= this.accumAf << 5) {
        if (i < this.accumAf + 1 << 5)
          this.accumAg = region << i - (this.accumAf << 5); 
      } else if (i + w >= this.accumAf << 5) {
        this.accumAg = region >> (this.accumAf << 5) - i;
      } 
      if (this.accumAg != 0) {
        if (this.board.mode < 2) {
          this.board.occupancy[this.side][this.fieldI][this.accumAf][n] |= this.accumAg;
          continue;
        } 
        ((int[])null)[n] |= this.accumAg;
      } 
    } 
  }
  
  final short getTableEntry(int idx, int chan) {
    return this.lspCodebookA[idx][chan];
  }
  
  final short getRangeBound(int idx) {
    return this.costTable[idx];
  }
  
  static void init() {}
}
