import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int gameMode;
    private static byte[] states;

    private boolean isClip = false;
    private int pendingKey = -1;

    public static int collected;
    public static int[] cardIndexes = new int[16];

    private static FontRenderer fontRenderer;

    private static Image gradients[] = { null, null };
    // шрифт для строк после первой при переносе текста
    private static int image = -1;

    private static byte charSpacing;
    private static byte cursorState;
    private static byte lineHeight;

    private static Random random1;

    private static byte tutoIndex = -1;
    private static int spentScores;
    private static byte gluer;
    private static int bet;
    private static byte cardCount;
    private static int raiseCount;
    private static int[] tips = new int[11];

    private static Menu animation;
    private static String statusText;
    private static Menu buttonSprite;

    private static int[][] levelData;
    private static int levelIndex;
    private static byte state;

    private static byte[] deck = new byte[52];	//Все карты
    private static int cardsRemaining;		//Сколько карт осталось в колоде
    private static byte lowRank;
    private static byte highRank;
    private static byte[] itemFlags = new byte[13]; // число карт каждого достоинства
    private static byte[] attrBytes = new byte[4]; // число карт каждой масти

    private static boolean decided;

    private static int decideMode, foldChance, bulletCount;

    private static int enemyCount, actionCount;

    public Graphics graphics;

    public void drawText(String text, int x, int y, int font) {
        int j = 0;
        int jj = 0;
        int d = 0;
        setTabImage( font );
        byte[] to = text.getBytes();
        for (int i = 0; i < to.length; ++i) {
            // '_' followed by '1' or '2' switches to that font, and anything else switches to font
            // 0. Neither character is drawn.
            if (to[i] == 95) {
                ++i;
                if (i >= to.length) break;
                switch (to[i]) {
                case 49:
                    setTabImage(1);
                    break;
                case 50:
                    setTabImage(2);
                    break;
                default:
                    setTabImage(0);
                    break;
                }
                continue;
            }
            // '|' moves back to x and down by lineHeight.
            if (to[i] == 124) {
                j = 0;
                jj += lineHeight;
                continue;
            }
            // The mask turns a signed byte into an index from 0 to 255.
            byte idx = lookupTable[to[i] & 255];
            if (idx != 99) { // 99 - символ без изображения (пробел)
                FontRenderer.drawFrame(2, idx, x + j, y + jj + d, 0, graphics);
                j += FontRenderer.getFrameWidth(2, idx) + charSpacing;
            } else {
                // A glyph-less character advances by cursorState. drawWrappedText widens this to
                // justify lines.
                j += cursorState;
            }
        }
    }

    /**
     * This is the width of the text as one line. '_' and the character after it add no width, and
     * charSpacing is counted after every glyph including the last.
     */
    public int measureText(String text) {
        int j = 0;
        byte[] to = text.getBytes();
        for (int i = 0; i < to.length; ++i) {
            if (to[i] == 95) {
                ++i;
                continue;
            }
            byte idx = lookupTable[to[i] & 255];
            if (idx != 99) {
                j += FontRenderer.getFrameWidth(2, idx) + charSpacing;
            } else {
                j += cursorState;
            }
        }
        return j;
    }

    private void setSpacing(int symbols, int cursor, int heigth) {
        charSpacing = (byte)symbols;
        cursorState = (byte)cursor;
        lineHeight = (byte)heigth;
    }

    /**
     * The defaults are 0 extra pixels between glyphs, 2-pixel gaps and 7-pixel lines.
     */
    private void resetSpacing() {
        charSpacing = 0;
        cursorState = 2;
        lineHeight = 7;
    }

    /**
     * '|' acts as a space and '#' forces a line break. The first maxWrap lines are laid out but
     * not drawn. Drawn lines are justified to width w and move down 9 pixels each. Returns false
     * when the next line would not fit above y + h.
     */
    private boolean drawWrappedText(String text, int xpos, int y, int w, int h, int maxWrap) {
        int x = xpos;
        int y1 = y;
        int x2 = xpos + w;
        int y2 = y + h;
        int i;
        int nwords = 0;
        int[] words = null;
        int j;
        int width = 0;   //width of current line
        int nlines = 0;
        int nlgaps = 0;
        int lfont = 0;
        //Проверка на пустоту строки текста
        if (text.length() == 0) return true;
        byte []to = text.getBytes();
        // This counts an upper bound on the number of words. '#' adds 2 because it can end a word
        // and also adds its own break entry.
        for (i = to.length - 1; i >= 0; --i) //Считаем число слов
            if (to[i] == '|') {
                to[i] = ' ';
                ++nwords; 
            } else if (to[i] == ' ') {
                ++nwords;
            } else if (to[i] == '#') {
                nwords += 2;
            }
        if (to[to.length - 1] != ' ') ++nwords; //Коррекция на окончание текста без пробела
				
        text = new String(to);
        if (nwords == 0) return true;	 //Защита от пустой строки или строки из пробелов
				
        // на каждое слово: начало, конец, ширина
        words = new int[nwords * 3];
        //Разбиваем строку на слова
        boolean wstart = false;
        int wi = 0;
        nwords = 0;
        for (i = 0; i < to.length; ++i) {
            if ((to[i] == ' ') || (to[i] == '#')) {
                if (wstart) { //Если можем сохранить текущее слово
                    words[wi + 1] = i - 1;
                    wi += 3;
                    nwords++;
                    wstart = false;
                }
                //Если пропуск строки
                if (to[i] == '#') {
                    words[wi] = -1;
                    wi += 3;
                    nwords++;
                }
            } else {
                if (!wstart) {  //Начало слова
                    words[wi] = i;
                    wstart = true;
                }
            }
        }
								
        if (wstart) { //Конец последнего слова
            words[wi + 1] = to.length - 1;
            nwords++;
        }
        for (i = 0; i < nwords; i++) { // measure each word
            int wb = i * 3;
            if (words[wb] != -1) {
                j = words[wb];
                int wwidth = 0;
                while( j <= words[wb + 1] ) {
                    byte idx = lookupTable[to[j] & 255];
                    // The bound check keeps the skip of the character after '_' from reaching past
                    // the end of the word.
                    if (to[j] == 95) { // '_' и следующий за ним символ не имеют ширины
                        if (j < words[wb + 1] ) j++;
                    } else {
                        if (idx != 99) {
                            wwidth += FontRenderer.getFrameWidth(2, idx);
                        }
                    }
                    j++;
                }
                words[wb + 2] = wwidth;
            } else {
                words[wb + 2] = 0;
            }
        }
        String currentLine = "";
        lfont = 0;
        String testLine = null;
        int k = 0;
        width = 0;	

        for (i = 0; i < nwords; i++) { //by words
            int iw= i * 3;
            if (words[iw] == -1) { //Add skip line
                nlgaps++;	//Set word count for empty str (>1)
                // Setting width past w makes the next word overflow, which flushes the current
                // line.
                width = w + 1;
            }
            else {
                // Two pixels are reserved for each gap. Two 40-pixel words with w = 100 fit, since
                // 40 + 4 + 40 = 84.
                if (width + (k + 1) * 2 + words[iw + 2] < w) { //Если не вышли за границу с пробелом
                    width += words[iw + 2];
                    if (k > 0) testLine = currentLine + " " + text.substring(words[iw], words[iw + 1] + 1);
                    else testLine = text.substring(words[iw], words[iw + 1] + 1);
                    currentLine = testLine;
                    k++;
                }
                else {
                    // первые maxWrap строк пропускаются, остальные выводятся
                    if (nlines >= maxWrap) {
                        //Если в текущей строке одно слово и он не вошел в границы
                        if (k == 0) { //if k==0 its 1st word (always pass)
                            resetSpacing();
                            drawText(text.substring(words[iw], words[iw + 1] + 1), xpos, y, lfont);
                        } else {
                            int rdx = 2;
                            // Leftover space is shared among the k - 1 gaps, at least 2 pixels
                            // each. For w = 100, width = 80 and k = 3, each gap gets 10.
                            if (k > 1) rdx = (w - width) / (k - 1); //Разница между границей и строкой
                            if (rdx < 2) rdx = 2;

                            setSpacing(0, rdx , 7);
                            drawText(currentLine, xpos, y, lfont);
                            i--;
                        }
                        // Each '#' after the first adds another empty 9-pixel line.
                        for (; nlgaps > 1; --nlgaps) y +=9;	//Bonus delta line (if more than one skip #)
                        y +=9;
                        if (y + 7 >= y2 ) { //Не вышел ли за границы
                            //Не получается вывести больше строк
                            resetSpacing();
                            return false;
                        }
                    }
                    else i--;
                    nlgaps = 0; //Обнулить перенос строки при выходе за предел
                    width = 0;
                    k = 0;
                    ++nlines;
                    lfont = image;
                }
            }
        }

        // The last line is drawn with default spacing and is not justified.
        if (width > 0) { //Если после всех слов осталось одно не выведенное
            resetSpacing();
            drawText(currentLine, xpos, y, lfont);
        }
							
        return true;
    }

    private void loadGradients() {
        // This runs only while gradients[0] is null. Resource 3 stays open until FontRenderer.load
        // has read it.
        if (gradients[0] == null) {
            openResource(3);
            openResource(33);
            loadPending();
            gradients[0] = loadImage(33);
            FontRenderer.load(getResource(3), -1);
            closeResource(33);
            closeResource(3);
            openResource(34);
            loadPending();
            gradients[1] = loadImage(34);
            resetSpacing();
        }
    }

    private void resetDeck() {
        cardsRemaining = 52;
        for (int i = cardsRemaining - 1; i >= 0; i--) {
            deck[i] = (byte) i;
        }
    }

    // Вытягивает случайную карту из оставшейся колоды
    private int drawCard() {
        // Drawing needs at least one card left, otherwise the modulo divides by zero. The last
        // remaining card moves into the drawn slot, so the remaining cards always fill deck[0] to
        // deck[cardsRemaining - 1].
        int index = Math.abs(random1.nextInt()) % cardsRemaining;
        byte card = deck[index];
        if (index < cardsRemaining - 1) {
            deck[index] = deck[cardsRemaining - 1];
        }
        cardsRemaining--;
        return card;
    }

    // Карта кодируется как масть * 13 + достоинство
    private int rankOf(int card) {
        return card % 13;
    }

    private int suitOf(int card) {
        return card / 13;
    }

    /**
     * This sorts ascending by rank only. It swaps only on strictly greater ranks, so equal ranks
     * keep their order.
     */
    private void sortByRank(int[] hand) {
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 0; i < hand.length - 1; i++) {
                if (rankOf(hand[i]) - rankOf(hand[i + 1]) > 0) {
                    int tmp = hand[i];
                    hand[i] = hand[i + 1];
                    hand[i + 1] = tmp;
                    swapped = true;
                }
            }
        }
    }

    // Оценка руки из 5 карт: категория комбинации * 1000000 плюс старшинство внутри категории
    private int evaluateHand(int[] hand) {
        boolean flush = false;
        boolean straight = true;
        boolean four = false;
        int fourRank = 0;
        boolean three = false;
        int threeRank = 0;
        int pairs = 0;
        int[] pairRanks = {0, 0};
        lowRank = 100;
        highRank = 0;
        for (int i = 0; i < 13; i++) {
            itemFlags[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            attrBytes[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            int rank = rankOf(hand[i]);
            int suit = suitOf(hand[i]);
            itemFlags[rank]++;
            attrBytes[suit]++;
            if (rank < lowRank) {
                lowRank = (byte) rank;
            }
            if (rank > highRank) {
                highRank = (byte) rank;
            }
        }
        int lastRank = -1;
        for (int i = 0; i < 4; i++) {
            if (attrBytes[i] == 5) {
                flush = true;
            }
        }
        for (int rank = 0; rank < 13; rank++) {
            switch (itemFlags[rank]) {
                case 1:
                    // The first single rank starts the run. Any later single that is not next in
                    // line, or any repeated rank, clears straight.
                    if (lastRank == -1 && straight) {
                        lastRank = rank;
                        break;
                    }
                    if (rank == lastRank + 1) {
                        lastRank = rank;
                        break;
                    }
                    straight = false;
                    break;
                case 2:
                    straight = false;
                    pairRanks[pairs] = rank;
                    pairs++;
                    break;
                case 3:
                    straight = false;
                    three = true;
                    threeRank = rank;
                    break;
                case 4:
                    straight = false;
                    four = true;
                    fourRank = rank;
                    break;
                default:
                    break;
            }
        }
        // A straight flush topped by rank 12 outranks everything. Other results add a tie-break to
        // the category.
        if (straight && flush && highRank == 12) {
            return 9000000;
        }
        if (straight && flush) {
            return 8000000 + highRank;
        }
        if (four) {
            return 7000000 + fourRank;
        }
        if (three && pairs == 1) {
            return 6000000 + threeRank;
        }
        if (flush) {
            return 5000000 + highCardValue(hand);
        }
        if (straight) {
            return 4000000 + highRank;
        }
        if (three) {
            return 3000000 + threeRank;
        }
        if (pairs == 2) {
            if (pairRanks[0] > pairRanks[1]) {
                // The higher pair is weighted by 13, so any higher top pair wins. Pairs of ranks 7
                // and 3 give 2000000 + 91 + 3 = 2000094.
                return 2000000 + pairRanks[0] * 13 + pairRanks[1];
            }
            return 2000000 + pairRanks[1] * 13 + pairRanks[0];
        }
        if (pairs == 1) {
            return 1000000 + pairValue(hand, pairRanks[0]);
        }
        return 0 + highCardValue(hand);
    }

    // Оценка руки, где карты младшего достоинства (0) считаются джокерами
    private int evaluateWildHand(int[] hand) {
        boolean flush = false;
        boolean straight = true;
        boolean five = false;
        boolean four = false;
        boolean three = false;
        int pairs = 0;
        int[] pairRanks = {0, 0};
        lowRank = 100;
        highRank = 0;
        for (int i = 0; i < 13; i++) {
            itemFlags[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            attrBytes[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            int rank = rankOf(hand[i]);
            int suit = suitOf(hand[i]);
            itemFlags[rank]++;
            if (rank > 0) {
                attrBytes[suit]++;
                if (rank < lowRank) {
                    lowRank = (byte) rank;
                }
                if (rank > highRank) {
                    highRank = (byte) rank;
                }
            }
        }
        int lastRank = -1;
        byte wilds = itemFlags[0];
        int gaps = 0;
        for (int rank = 1; rank < 13; rank++) {
            switch (itemFlags[rank]) {
                case 1:
                    if (lastRank == -1 && straight) {
                        lastRank = rank;
                        break;
                    }
                    if (rank == lastRank + 1) {
                        lastRank = rank;
                        break;
                    }
                    // пропуски в последовательности закрываются джокерами
                    gaps += rank - (lastRank + 1);
                    if (gaps > wilds) {
                        straight = false;
                        break;
                    }
                    lastRank = rank;
                    break;
                case 2:
                    straight = false;
                    pairRanks[pairs] = rank;
                    pairs++;
                    break;
                case 3:
                    straight = false;
                    three = true;
                    break;
                case 4:
                    straight = false;
                    four = true;
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < 4; i++) {
            // The hand is a flush when the natural cards of one suit plus the wilds make five.
            if (attrBytes[i] == 5 || attrBytes[i] + wilds == 5) {
                flush = true;
            }
        }
        if (wilds > 0) {
            int groupSize = 1;
            if (four) {
                groupSize = 4;
            } else if (three) {
                groupSize = 3;
            } else if (pairs > 0) {
                groupSize = 2;
            }
            // The wilds join the largest group. Two pairs plus one wild become three of a kind,
            // using up one pair, and the remaining pair makes a full house.
            switch (groupSize + wilds) {
                case 3:
                    three = true;
                    if (pairs > 0) {
                        pairs--;
                    }
                    break;
                case 4:
                    four = true;
                    break;
                case 5:
                    five = true;
                    break;
                default:
                    break;
            }
        }
        if (straight && flush && highRank == 12 && wilds == 0) {
            return 9000000;
        }
        // Four wilds rank below a natural royal flush but above a wild royal flush. A wild royal
        // flush means high card 12 or a run starting at 8.
        if (wilds == 4) {
            return 8750000;
        }
        if (straight && flush && (highRank == 12 || lowRank == 8)) {
            return 8500000;
        }
        if (five) {
            return 8250000;
        }
        if (straight && flush) {
            return 8000000;
        }
        if (four) {
            return 7000000;
        }
        if (three && pairs == 1) {
            return 6000000;
        }
        if (flush) {
            return 5000000;
        }
        if (straight) {
            return 4000000;
        }
        if (three) {
            return 3000000;
        }
        if (pairs == 2) {
            return 2000000;
        }
        return 0;
    }

    // Индекс карты не той масти, если четыре карты одной масти
    private int findOffSuitCard(int[] hand) {
        for (int suit = 0; suit < 4; suit++) {
            if (attrBytes[suit] == 4) {
                for (int i = 0; i < 5; i++) {
                    if (suitOf(hand[i]) != suit) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    // Индексы трёх карт, не входящих в пару
    private int[] findNonPairCards(int[] hand) {
        int[] result = new int[3];
        int pairRank = -1;
        int count = 0;
        for (int rank = 0; rank < 13; rank++) {
            if (itemFlags[rank] == 2) {
                pairRank = rank;
                break;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (rankOf(hand[i]) != pairRank) {
                result[count] = i;
                count++;
            }
        }
        return result;
    }

    // Индексы двух карт, не входящих в тройку
    private int[] findNonTripCards(int[] hand) {
        int[] result = new int[2];
        int tripRank = -1;
        int count = 0;
        for (int rank = 0; rank < 13; rank++) {
            if (itemFlags[rank] == 3) {
                tripRank = rank;
                break;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (rankOf(hand[i]) != tripRank) {
                result[count] = i;
                count++;
            }
        }
        return result;
    }

    // Индекс младшей одиночной карты
    private int findSingleCard(int[] hand) {
        int singleRank = -1;
        for (int rank = 0; rank < 13; rank++) {
            if (itemFlags[rank] == 1) {
                singleRank = rank;
                break;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (rankOf(hand[i]) == singleRank) {
                return i;
            }
        }
        return 0;
    }

    // Индекс карты, мешающей собрать стрит из четырёх подряд идущих
    private int findStraightBreaker(int[] hand) {
        int start = -1;
        int last = -1;
        int run = 0;
        boolean gapUsed = false;
        boolean hasPair = false;
        int discardRank = -1;
        for (int rank = 0; rank < 13; rank++) {
            if (last == -1) {
                if (itemFlags[rank] > 0) {
                    if (itemFlags[rank] > 1) {
                        hasPair = true;
                        discardRank = rank;
                    }
                    start = rank;
                    last = rank;
                    run++;
                }
            } else if (itemFlags[rank] > 0) {
                if (itemFlags[rank] > 1) {
                    hasPair = true;
                    discardRank = rank;
                }
                if (rank == last + 1) {
                    last = rank;
                    run++;
                } else if (run == 1 && !gapUsed) {
                    discardRank = last;
                    gapUsed = true;
                    start = rank;
                    last = rank;
                } else {
                    if (run != 4) {
                        discardRank = -1;
                        break;
                    }
                    discardRank = rank;
                }
            }
        }
        if (discardRank != -1 || (hasPair && run == 4)) {
            // A discard is only chosen for a four-card run that touches neither rank 0 nor rank
            // 12.
            if (run == 4 && start != 0 && last != 12) {
                for (int i = 0; i < 5; i++) {
                    if (rankOf(hand[i]) == discardRank) {
                        return i;
                    }
                }
                return discardRank;
            }
            return -1;
        }
        return discardRank;
    }

    // Индекс карты для сброса при незавершённом стрите у края колоды или с разрывом
    private int findEdgeDiscard(int[] hand) {
        // If ranks 0 to 3 are all present, the first card above them is dropped, or else a
        // duplicate among them.
        if (itemFlags[0] != 0 && itemFlags[1] != 0 && itemFlags[2] != 0 && itemFlags[3] != 0) {
            for (int i = 0; i < 5; i++) {
                if (rankOf(hand[i]) > 3) {
                    return i;
                }
            }
            for (int rank = 0; rank < 4; rank++) {
                if (itemFlags[rank] > 1) {
                    for (int i = 0; i < 5; i++) {
                        if (rankOf(hand[i]) == rank) {
                            return i;
                        }
                    }
                }
            }
        } else if (itemFlags[9] != 0 && itemFlags[10] != 0 && itemFlags[11] != 0 && itemFlags[12] != 0) {
            for (int i = 0; i < 5; i++) {
                if (rankOf(hand[i]) < 9) {
                    return i;
                }
            }
            for (int rank = 9; rank < 13; rank++) {
                if (itemFlags[rank] > 1) {
                    for (int i = 0; i < 5; i++) {
                        if (rankOf(hand[i]) == rank) {
                            return i;
                        }
                    }
                }
            }
        } else {
            int firstRank = -1;
            int gaps = 0;
            int count = 0;
            boolean started = false;
            for (int rank = 0; rank < 13; rank++) {
                if (itemFlags[rank] > 0) {
                    if (!started) {
                        firstRank = rank;
                    }
                    count++;
                    started = true;
                } else if (started) {
                    gaps++;
                    // This gives up once more than one empty rank follows the first rank while
                    // fewer than four ranks have been seen.
                    if (gaps > 1 && count < 4) {
                        return -1;
                    }
                }
            }
            for (int i = 0; i < 5; i++) {
                if (rankOf(hand[i]) == firstRank) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void replaceCard(int[] hand, int index) {
        hand[index] = drawCard();
    }

    private void resetDecision(int round) {
        // Only round 9 clears decideMode, so the mode chosen in decideBet carries over through the
        // other rounds.
        if (round == 9) {
            decideMode = -1;
        }
        decided = false;
        enemyCount = 0;
        actionCount = 0;
    }

    // Решение соперника: -1 - пас, 0 - уравнять, иначе размер повышения
    private int decideBet(int[] hand, int handValue, boolean active, int playerIndex, int invested, int toCall) {
        if (toCall < 0) {
            toCall = 0;
        }
        int maxRaises = levelData[levelIndex][17];
        int halfRaises = levelData[levelIndex][17] >> 1;
        if (maxRaises == 0) {
            maxRaises = 1;
        }
        // Both limits are forced to at least 1 so that the modulo operations below never divide by
        // zero.
        if (halfRaises == 0) {
            halfRaises = 1;
        }
        if (!decided) {
            int category = handValue - handValue % 1000000;
            // This is how far the hand category is from a flush (5). A one-pair hand gives 4 and a
            // royal flush gives 4.
            int distance = Math.abs(category / 1000000 - 5);
            int scale;
            if (handValue < 4000000) {
                scale = 16;
            } else {
                scale = 50;
            }
            // This stays within int because handValue is at most 9000000 and 9000000 * 50 is well
            // below 2^31. For two pairs worth 2000094 with scale 16, 32001504 / 9000000 gives 3,
            // so strength is 4.
            int strength = handValue * scale / 9000000 + 1;
            decided = true;
            if (decideMode == -1) {
                // Mode 1 is chosen with probability (levelData[levelIndex][15] + distance) / 60.
                // It stays fixed until round 9 resets decideMode to -1.
                decideMode = Math.abs(random1.nextInt()) % 60 < levelData[levelIndex][15] + distance ? 1 : 0;
            }
            if (decideMode == 1) {
                if (category < 4000000) {
                    bulletCount = (strength + halfRaises + Math.abs(random1.nextInt()) % halfRaises + distance) * 20;
                    enemyCount = maxRaises + 1;
                } else {
                    bulletCount = (strength + halfRaises + Math.abs(random1.nextInt()) % halfRaises - distance) * 20;
                    if (bulletCount < 100) {
                        bulletCount = 100;
                    }
                    enemyCount = Math.abs(random1.nextInt()) % maxRaises + 1;
                }
            } else {
                // This sets the total the opponent will put in before it stops raising. With
                // strength 4 and halfRaises 2 it is (4 + 2 + 0 or 1) * 20, so 120 or 140.
                bulletCount = (strength + halfRaises + Math.abs(random1.nextInt()) % halfRaises) * 20;
                enemyCount = halfRaises + 1;
            }
            // The fold chance starts at 60, loses 4 per unit of levelData[levelIndex][16] and 8
            // per hand category, and never drops below 0.
            foldChance = 60 + levelData[levelIndex][16] * -4;
            foldChance -= category / 1000000 * 8;
            if (foldChance < 0) {
                foldChance = 0;
            }
        }
        // This picks a random raise between 10 and maxRaises * 12 - 1. The raise is snapped to a
        // fixed size at the end.
        int amount = Math.abs(random1.nextInt()) % (maxRaises * 12);
        if (amount < 10) {
            amount = 10;
        }
        // A call of 100 or more folds with foldChance percent probability, and a call of 50 to 99
        // with half that.
        if (toCall >= 100) {
            if (Math.abs(random1.nextInt()) % 100 < foldChance) {
                amount = -1;
            }
        } else if (toCall >= 50) {
            if (Math.abs(random1.nextInt()) % 100 < foldChance >> 1) {
                amount = -1;
            }
            if (amount == -1 && toCall < Math.abs(random1.nextInt()) % (bet - toCall)) {
                amount = 0;
            }
        }
        if (amount > 0) {
            // With nothing invested yet, a raise may turn into a check. When the check happens,
            // the fold chance doubles for later calls; facing a bet, the raise becomes a fold
            // instead.
            if (invested == 0 && Math.abs(random1.nextInt()) % 100 < foldChance) {
                if (toCall == 0) {
                    foldChance *= 2;
                    amount = 0;
                } else {
                    amount = -1;
                }
            } else if (actionCount >= enemyCount) {
                amount = 0;
            } else if (invested + toCall > bulletCount) {
                amount = 0;
            }
        }
        actionCount++;
        if (amount > 0) {
            // Once raiseCount is above 1 every raise becomes a call.
            if (raiseCount > 1) {
                return 0;
            }
            if (amount < toCall) {
                amount += toCall;
            }
            // The raise is snapped to a fixed size. For amount 30 with toCall 20, 30 is kept and
            // it becomes 25.
            if (amount <= 15) {
                return 10;
            }
            if (amount <= 45) {
                return 25;
            }
            if (amount <= 90) {
                return 50;
            }
            return 100;
        }
        return amount;
    }
}
