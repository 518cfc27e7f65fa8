import com.nokia.mid.ui.FullCanvas;

/**
 * This full-screen Nokia canvas chooses dialogue by chapter and by affection tier. Every table
 * indexed by chapter has exactly three rows, so chapter must stay in the range 0 to 2. Any other
 * value throws when a table is read.
 */
public class BeachCanvas extends FullCanvas implements Runnable {
    
    final int baseY;
    final int offsetY;
    final int areaHeight;
    private int affection = 0;//亲密值
    private int affectionAtLastChoice = 0;
    private int comboCount = 0;
    private int chapter = 0;
    private int cellType = 0;
    private int state = 0;
    private int gameState = 0;
    private int bonusFlag = 0;
    private boolean demoMode = false;
    private String[][] dialogLines;
    private String characterName;

    private byte [][] flags;

    int counter;

    private void showEvent(int idx) {
        // The state is changed before any text is chosen, so it applies in demo mode too, and also
        // when idx matches no case.
        state = 6;
        gameState = 0;
        // In demo mode chapter and affection are never consulted; only the fixed challenge line is
        // shown.
        if(demoMode){
            setSingleLine("小游戏模式，挑战您的极限", -1);
        }else{
            // Valid indexes are 0 to 7. Because there is no default case, any other value sets no
            // text.
            switch(idx){
                case 0:{
                    setLinesWithDelay(readLines(readLevelInfo(173)), -1);
                    break;
                }    
                case 1:{
                    if(chapter != 1){
                        // Chapter 1 takes the other branch, so the middle entry is never read.
                        final int[] TEXT_IDS = {27, 0, 158};
                        int[] versions = {-1,-1};
                        setLines(readLines(readLevelInfo(TEXT_IDS[chapter])), versions);
                    }else{
                        String[][] version = {
                            {characterName + "：“每次一个人擦防晒霜都特别费劲……”"},
                            {characterName + "：“……”", "（原来她也会有害羞的表情啊。）"}
                        };
                        int[][] itemList = {{-1}, {-1, -1}};
                        // The comparisons are strict, so affection of exactly 200 or exactly 450
                        // falls into the lower tier.
                        if(affection > 450){
                            setLines(version[1], itemList[1]);
                        }else if(affection > 200){
                            setLines(version[0], itemList[0]);
                        }
                    }
                    break;
                }    
                case 2:{
                    final int[] TEXT_IDS = {36, 98, 165};
                    setLinesWithDelay(readLines(readLevelInfo(TEXT_IDS[chapter])), -1);
                    break;
                }
                case 3:{
                    if(chapter == 0){
                        setLinesWithDelay(readLines(readLevelInfo(4)), -1);
                    }else if(chapter == 1){
                        String[] version = readLines(readLevelInfo(69));
                        version[1] = characterName + version[1];
                        int[] itemList = {-1, -1};
                        if(affection > 200){//换台词
                            setLines(version, itemList);
                        }else{
                            setLinesWithDelay(readLines(readLevelInfo(68)), -1);
                        }
                    }else if(chapter == 2){
                        if(affection > 200){
                            setLinesWithDelay(readLines(readLevelInfo(138)), -1);
                        }else{
                            setLinesWithDelay(readLines(readLevelInfo(137)), -1);
                        }
                    }
                    break;
                }
                case 4:{
                    switch(chapter){
                        case 0:{
                            if(affection > 200){
                                setLinesWithDelay(readLines(readLevelInfo(10)), -1);
                            }else{
                                setLinesWithDelay(readLines(readLevelInfo(9)), -1);
                            }
                            break;
                        }
                        case 1:{
                            if(affection > 200){
                                setLinesWithDelay(readLines(readLevelInfo(74)), -1);
                            }else{
                                setLinesWithDelay(readLines(readLevelInfo(73)), -1);
                            }
                            break;
                        }
                        case 2:{
                            if(affection > 200){
                                setLinesWithDelay(readLines(readLevelInfo(143)), -1);
                            }else{
                                setLinesWithDelay(readLines(readLevelInfo(142)), -1);
                            }
                            break;
                        }
                    }
                    break;
                }
                case 5:{
                    switch(chapter){
                        case 0:
                        case 2:{
                            setLinesWithDelay(readLines(readLevelInfo(40)), -1);
                            break;
                        }
                        case 1:{
                            // The text id is derived from affection tiers: above 450 gives 40 + 64
                            // = 104, above 200 gives 40 + 63 = 103, and 200 or less keeps 40.
                            int base = 40;
                            if(affection > 450){
                                base += 64;
                            }else if(affection > 200){
                                base += 63;
                            }
                            setLinesWithDelay(readLines(readLevelInfo(base)), -1);
                            break;
                        }
                    }
                    break;
                }
                case 6:{
                    switch(chapter){
                        case 0:{
                            if(affection > 200){
                                setLinesWithDelay(readLines(readLevelInfo(17)), -1);
                            }else{
                                setLinesWithDelay(readLines(readLevelInfo(16)), -1);
                            }
                            break;
                        }
                        case 1:{
                            String[] version = {
                                characterName + "：“呵呵呵呵……”", 
                                "“这么大把锤子，被砸一下肯定很疼……”"
                            };
                            int[] itemList = {-1, -1};
                            setLines(version, itemList);
                            break;
                        }
                        case 2:{
                            if(affection > 200){
                                setLinesWithDelay(readLines(readLevelInfo(148)), -1);
                            }else{
                                setLinesWithDelay(readLines(readLevelInfo(147)), -1);
                            }
                            break;
                        }
                    }
                    break;
                }
                case 7:{
                    // Rows are indexed by chapter. Column 0 is for affection above 200 and column
                    // 1 is for 200 or less.
                    int[][] TEXT_IDS = {{23, 22}, {85, 84}, {154, 153}};
                    if(affection > 200){
                        setLinesWithDelay(readLines(readLevelInfo(TEXT_IDS[chapter][0])), -1);
                    }else{
                        setLinesWithDelay(readLines(readLevelInfo(TEXT_IDS[chapter][1])), -1);
                    }
                    break;
                }
            }
        }
    }

    private void showFollowUp(int idx) {
        switch (idx) {
            case 0: {
                final int[][] TEXT_IDS = {{45}, {112},{177, 176}};
                int[] versions = {-1,-1};
                // The chapter test must come first. Only the chapter 2 row has a second entry, so
                // index 1 is read only for chapter 2. For chapter 2, a flags[0][3] value below 3
                // picks text 176 and anything else picks 177.
                if(chapter == 2 && flags[0][3] < 3){
                    setLines(readLines(readLevelInfo(TEXT_IDS[chapter][1])), versions);
                }else{
                    setLines(readLines(readLevelInfo(TEXT_IDS[chapter][0])), versions);
                }

                break;
            }
            case 1: {
                switch(chapter){
                    case 0:
                    case 2:
                        // Chapter 1 has its own case, so its empty row is never indexed. Each
                        // other row is ordered from the highest affection tier to the lowest.
                        final int[][] TEXT_IDS = {{32, 31, 30}, {}, {161, 160, 159}};
                        int[] versions = {-1,-1};
                        if(affection > 450){
                            setLines(readLines(readLevelInfo(TEXT_IDS[chapter][0])), versions);
                        }else if(affection > 200){
                            setLines(readLines(readLevelInfo(TEXT_IDS[chapter][1])), versions);
                        }else{
                            setLines(readLines(readLevelInfo(TEXT_IDS[chapter][2])), versions);
                        }
                        break;
                    case 1:{
                        if(affection > 450){
                            setSingleLine(characterName + "： “还不错，下次再继续帮我吧。”", -1);
                        }else if(affection > 200){
                            setLines(new String[]{characterName + "：“……。”", "她给了你一个微笑，然后去跳水了。"}, new int[]{-1,-1});
                        }else{
                            setSingleLine(" ", -1);
                        }
                    break;
                    }
                }
                break;
            }
            case 2: {
                switch(chapter){
                    case 0:
                    case 2:
                        final int[] TEXT_IDS = {37, 0, 166};
                        setLinesWithDelay(readLines(readLevelInfo(TEXT_IDS[chapter])), -1);
                        break;
                    case 1:{
                        setLines(new String[]{characterName + "：“……”", "（她什么也没说，但是却用一种非常温柔的眼神看着你。）"}, new int[]{-1,-1});
                        break;
                    }
                }
                break;
            }
            case 3: {
                final int[] TEXT_IDS = {6, 70, 139};
                setLinesWithDelay(readLines(readLevelInfo(TEXT_IDS[chapter])), -1);
                break;
            }
            case 4: {
                switch(chapter){
                    case 0:{
                        // The text id here depends on the score in flags[4][3]: 10 gives 11 + 3 =
                        // 14, 5 gives 11 + 2 = 13, and any other value keeps 11. Only the score of
                        // 10 also resets state to 0.
                        int base = 11;
                        if(flags[4][3] == 10){
                            state = 0;
                            base += 3;
                        }else if(flags[4][3] == 5){
                            base += 2;
                        }                    
                        setLinesWithDelay(readLines(readLevelInfo(base)), -1);
                        break;
                    }
                    case 1:{
                        if(flags[4][3] == 10){
                            state = 0;
                            setLines(new String[]{
                            characterName + "：“不错，你是第一个打破我记录的人呢……”", 
                            "她说完微微的一笑，然后走了。"}, new int[]{-1, -1});
                        }else if(flags[4][3] == 5){
                            setLines(new String[]{
                            "（你知道这个时候肯定有个人在看着你，然后故意摆出了一副胜利的姿态。）", 
                            characterName + "：“呵……现在高兴还早了点。”"}, new int[]{-1, -1});
                        }else{
                            String[] version = readLines(readLevelInfo(75));
                            version[1] = characterName+version[1];
                            setLines(version, new int[]{-1, -1});
                        }
                        break;
                    }
                    case 2:{
                        setLinesWithDelay(readLines(readLevelInfo(144)), -1);
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch(chapter){
                    case 0:
                    case 2:{
                        final int[] TEXT_IDS = {41, 0, 170};
                        int[] versions = {-1,-1};
                        setLines(readLines(readLevelInfo(TEXT_IDS[chapter])), versions);
                        break;
                    }
                    case 1:{
                        if(affection > 450){
                            setLinesWithDelay(readLines(readLevelInfo(106)), -1);
                        }else{
                            setLinesWithDelay(readLines(readLevelInfo(105)), -1);    
                        }
                    break;
                    }
                }

                break;
            }
            case 6: {
                final int[] TEXT_IDS = {18, 81,149};
                setLinesWithDelay(readLines(readLevelInfo(TEXT_IDS[chapter])), -1);
                break;
            }
            case 7: {
                switch(chapter){
                    case 0:
                    case 2:{
                        // The chapter 1 row is empty because chapter 1 takes its own case. Index 0
                        // is used when the score in flags[7][3] is exactly 10.
                        final int[][] TEXT_IDS = {{26,24}, {},{157,155}};
                        int[] versions = {-1, -1, -1};
                        if(flags[7][3] == 10){
                            state = 0;
                            setLines(readLines(readLevelInfo(TEXT_IDS[chapter][0])), versions);
                        }else{
                            setLines(readLines(readLevelInfo(TEXT_IDS[chapter][1])), versions);
                        }
                        break;
                    }
                    case 1:{
                        setSingleLine(characterName + "：“做得不错嘛。”", -1);
                        break;
                    }
                }
                break;
            }
        }
    }

    private void showAltEvent(int idx) {
        switch (idx) {
            case 0: {
                final int[] TEXT_IDS = {46, 113, 178};
                int[] versions = {-1,-1};
                setLines(readLines(readLevelInfo(TEXT_IDS[chapter])), versions);
                break;
            }
            case 1: {
                switch(chapter){
                    case 0:
                    case 2:
                        final int[] TEXT_IDS = {33, 0, 162};
                        setLinesWithDelay(readLines(readLevelInfo(TEXT_IDS[chapter])), -1);
                        break;
                    case 1:{
                        setSingleLine(characterName + "：“我还是自己来吧。”（她走到一边自己又开始擦了……因为我没擦好吧？）", -1);
                        break;}
                }
                break;
            }
            case 2: {
                switch(chapter){
                    case 0:
                    case 2:{
                        final int[] TEXT_IDS = {38, 0, 167};
                        setLinesWithDelay(readLines(readLevelInfo(TEXT_IDS[chapter])), -1);
                        break;
                    }
                    case 1:
                        setSingleLine(characterName + "：“……”（她什么也没说，转身去游泳了）", -1);
                        break;
                }
                break;
            }
            case 3: {
                final int[] TEXT_IDS = {7, 71, 140};
                setLinesWithDelay(readLines(readLevelInfo(TEXT_IDS[chapter])), -1);
                break;
            }
            case 4: {
                // Chapter 1 uses text 71 here, the same text as case 3.
                final int[] TEXT_IDS = {12, 71, 145};
                setLinesWithDelay(readLines(readLevelInfo(TEXT_IDS[chapter])), -1);
                break;
            }
            case 5: {
                switch(chapter){
                    case 0:
                    case 2:{
                        final int[] TEXT_IDS = {42, 0, 171};
                        int[] versions = {-1,-1};
                        setLines(readLines(readLevelInfo(TEXT_IDS[chapter])), versions);
                        break;
                    }
                    case 1:{
                        // A score of exactly -3 in flags[5][3] resets state to 0 and bypasses the
                        // affection check.
                        if(flags[5][3] == -3){
                            state = 0;
                            setSingleLine(characterName + "：“不过如此……”（她转身的时候一脸失望的表情……）", -1);
                        }else{
                            if(affection > 450){
                                setLinesWithDelay(readLines(readLevelInfo(108)), -1);
                            }else{
                                setLinesWithDelay(readLines(readLevelInfo(107)), -1);    
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 6: {
                // The chapter 1 row has a single entry, so chapter 1 may read only index 0.
                // Chapters 0 and 2 use index 0 only when flags[6][3] is exactly -3.
                int[][] TEXT_IDS = {{20,19}, {82},{151,150}};
                int[] versions = {-1, -1, -1, -1};
                switch(chapter){
                    case 0:
                    case 2:{
                        if(flags[6][3] == -3){
                            state = 0;
                            setLines(readLines(readLevelInfo(TEXT_IDS[chapter][0])), versions);
                        }else{
                            setLines(readLines(readLevelInfo(TEXT_IDS[chapter][1])), versions);
                        }
                        break;}
                    case 1:{
                        setLines(readLines(readLevelInfo(TEXT_IDS[chapter][0])), versions);
                        break;}
                }
                break;
            }
            case 7: {
                switch(chapter){
                    case 0:
                    case 2:{
                        final int[] TEXT_IDS = {25, 0, 156};
                        setLinesWithDelay(readLines(readLevelInfo(TEXT_IDS[chapter])), -1);
                        break;
                    }
                    case 1:{
                        setSingleLine(characterName + "：“……”（她什么也没有说，应该是对我很失望吧。）", -1);
                        break;
                    }
                }
                break;
            }
        }
    }

    private void showFinale() {
        // The state is set before the chapter switch, so it applies even if chapter has no case.
        state = 888;
        switch(chapter){
            case 0:{
                // The tiers are strict: above 2000, above 1000, and everything else, including
                // zero and negative affection.
                if (affection > 2000) {
                    int[] itemList = {-1, -1, -1, -1};
                    setLines(readLines(readLevelInfo(50)), itemList);
                } else if (affection > 1000) {
                    int[] itemList = {-1, -1, 1, -1, 4, -1, 2, -1};
                    setLines(readLines(readLevelInfo(49)), itemList);
                } else {
                    int[] itemList = {0, -1};
                    setLines(readLines(readLevelInfo(48)), itemList);
                }
                break;
            }
            case 1:{
                if (affection > 2000) {
                    // Indices 5, 7 and 9 are prefixed with the character name, so text 120 must
                    // have at least 10 lines. Otherwise an ArrayIndexOutOfBoundsException is
                    // thrown.
                    String[] version = readLines(readLevelInfo(120));
                    version[5] = characterName + version[5];
                    version[7] = characterName + version[7];
                    version[9] = characterName + version[9];
                    int[] itemList = {-1, -1, 4, -1, 0, 2, 0, 1, 0, 2, 4, -1};
                    setLines(version, itemList);
                } else if (affection > 1000) {
                    // Indices 6, 8 and 10 get the name prefix, so text 119 must have at least 11
                    // lines.
                    String[] version = readLines(readLevelInfo(119));
                    version[6] = characterName + version[6];
                    version[8] = characterName + version[8];
                    version[10] = characterName + version[10];
                    int[] itemList = {-1, -1, 4, 0, -1, 1, 2, 0, 1, 0, 2, 3, -1, -1, -1};
                    setLines(version, itemList);
                } else {
                    int[] itemList = {-1, -1};
                    setLines(readLines(readLevelInfo(118)), itemList);
                }
                break;
            }
            case 2:{
                if (affection > 2000) {
                    int[] itemList = {-1, -1, -1, 2, 1, 3, 1, 4, 4, 1, 3};
                    setLines(readLines(readLevelInfo(185)), itemList);
                } else if (affection > 1000) {
                    int[] itemList = {-1, -1, -1, -1, 0, 0, 1, 3, -1};
                    setLines(readLines(readLevelInfo(184)), itemList);
                } else {
                    int[] itemList = {-1, -1, -1};
                    setLines(readLines(readLevelInfo(183)), itemList);
                }
                break;
            }
        }
    }

    private void showMorningGreeting(){
        switch(chapter){
            case 0:
                String[] giftReplyText = readLines(readLevelInfo(2));
                // The three tests cover every int: 200 or less, 201 to 350, and 351 or more. The
                // final else-if is always true when it is reached.
                if(affection < 201){
                    setSingleLine(giftReplyText[0],0);
                }else if(affection < 351){
                    setSingleLine(giftReplyText[1],2);
                }else if(affection > 350){
                    setSingleLine(giftReplyText[2],1);
                }
                break;
            case 1:
                if(affection < 201){
                    // Each literal string has a matching entry at the same index in the second
                    // array.
                    setLines(new String[]{
                            "“是那个女孩……”",
                            "“小姐！请问……”",
                            characterName + "：“你挡我的路了。”",
                            "女孩子看了你一眼，走掉了。"
                            }, new int[]{-1, 3, 4, -1});
                }else if(affection < 351){
                    setLines(new String[]{
                            "“恩？她又在呢……早上好！”",
                            characterName + "：“哦，早……”",
                            "“有什么我可以帮忙的吗？”",
                            characterName + "：“……帮我把这个搬进去吧。”",
                            "“哎？好的！”",
                            "（没想到竟然这么重，她一个女孩子是怎么挪动它的？）"
                            },
                            new int[]{3, 4, 4, 1, 4, -1});
                }else if(affection > 350){
                    setLines(new String[]{
                            characterName + "：“您早。”",
                            "“恩？早。”",
                            "（今天她的样子有点奇怪。）",
                            characterName + "：“陪我出去走走吧。”"
                            }, new int[]{1, 1, 1, 2});

                }
                break;
            case 2:
                if(affection < 201){
                    final int []group = {0,3,3};
                    setLines(readLines(readLevelInfo(132)),group);
                }
                else if(affection < 351){
                    final int []group = {0,1,1};
                    setLines(readLines(readLevelInfo(133)),group);
                }
                else if(affection > 350){
                    final int []group = {-1,-1,0,3,3};
                    setLines(readLines(readLevelInfo(135)),group);
                }
                break;
        }
    }
    /**
     * Only affectionAtLastChoice is compared against, so updating that baseline changes which
     * reply appears.
     */
    private void showOutfitReply() {
        // 根据亲密值与上次记录的差值显示不同回应
        int difference = affection - affectionAtLastChoice;
        switch (chapter) {
            case 0:
                if(difference>30){
                    setLastLine("好可爱，能帮我穿上吗？", 1);
                }else{
                    setLastLine("这个样式我很喜欢，谢谢。", 2);
                }
                
                break;
            case 1:
                if(difference>30){
                    setLastLine("还好了，我可以勉强穿上。", 1);
                }else{
                    setLastLine("恩，你能更有品味一点吗？", 0);
                }
                break;
            case 2:
                if(difference>30){
                    // In chapter 2 a gain of exactly 50 or more gets the top reply, 31 to 49 the
                    // middle one, and 30 or less, including any loss, the lowest.
                    if(difference>=50){
                        setLastLine("谢谢。", 3);
                    }else{
                        setLastLine("嗯？", 1);
                    }
                }else{
                    setLastLine("（一句话也没说，难道是不合适……）", 2);
                }
            break;
        }
    }
}
