/*
 * Counts how many times a target phrase appears in recognized text, treating two characters with
 * the same pinyin as equal. init loads a character-to-pinyin map once from the pinyin.txt asset;
 * until it runs, only identical characters match. countMatches removes whitespace and runs a
 * dynamic-programming segmentation over the text. Each step either skips one character at cost 1
 * or ends a fuzzy phrase match whose length and weighted edit distance stay within a tolerance set
 * by the phrase length. It then walks back through the recorded cuts and counts the phrase
 * segments.
 */
package com.example.nianfo

import android.content.Context

/**
 * 算出「語音辨識回來的整句文字」裡出現目標佛號的次數。
 *
 * 用「同音字算相同」(pinyin.txt 提供的拼音表) + 加權編輯距離做模糊比對，
 * 容錯依佛號字數而定。
 */
object ChantMatcher {

    /** 字 -> 拼音。由 pinyin.txt 載入（每行：拼音、空格、該音的字）。 */
    @Volatile
    private var pinyin: Map<Char, String> = emptyMap()

    /**
     * Matches one whitespace character; replace() with it removes every whitespace character,
     * including ones between Chinese characters.
     */
    private val spaces = Regex("\\s")

    /** 把 assets 裡的 pinyin.txt 讀進記憶體；已載入過就略過。 */
    fun init(context: Context) {
        // A non-empty map means an earlier call has already loaded the table.
        if (pinyin.isNotEmpty()) return
        val map = HashMap<Char, String>(24000)
        context.assets.open("pinyin.txt").bufferedReader().useLines { lines ->
            lines.forEach { line ->
                val sp = line.indexOf(' ')
                // Lines with no space, or that start with a space, carry no pinyin and are
                // skipped.
                if (sp <= 0) return@forEach
                val py = line.substring(0, sp)
                // Every character after the first space gets this pinyin; a character listed on
                // several lines keeps the pinyin from the last line read.
                for (i in (sp + 1) until line.length) {
                    map[line[i]] = py
                }
            }
        }
        // The map is built locally and then assigned in one step, so readers of the volatile field
        // see either the empty map or the full one.
        pinyin = map
    }

    /**
     * A character missing from the table matches only itself, because a null pinyin returns false
     * before any comparison.
     */
    private fun same(a: Char, b: Char): Boolean {
        if (a == b) return true
        val pa = pinyin[a] ?: return false
        return pa == pinyin[b]
    }

    /**
     * 計算 text[from, to) 與 target 整段的加權編輯距離：
     * 替換 1（同音為 0）、text 多出的字 1.5、text 缺少的字 1。
     */
    private fun editDistance(text: String, from: Int, to: Int, target: String): Float {
        // Rows walk the text slice and columns walk the target; an empty slice skips the loop and
        // returns target.length.
        val width = to - from
        val height = target.length

        // Row 0 is the cost of missing the first `column` target characters, at 1 each.
        var previousRow = FloatArray(height + 1) { it.toFloat() }
        var currentRow = FloatArray(height + 1)

        for (row in 1..width) {
            // Column 0 is the cost of `row` extra text characters, at 1.5 each.
            currentRow[0] = row * 1.5f
            val currentChar = text[from + row - 1]

            for (column in 1..height) {
                val replace = previousRow[column - 1] + (if (same(currentChar, target[column - 1])) 0f else 1f)
                val insert = previousRow[column] + 1.5f
                val delete = currentRow[column - 1] + 1f
                currentRow[column] = minOf(replace, insert, delete)
            }

            // Swapping reuses the two arrays, so after the last row previousRow holds the finished
            // row. Example: the three-character text 阿彌佛 against 阿彌陀佛 gives 1 (one missing), and
            // 阿阿彌陀佛 gives 1.5 (one extra).
            val spareRow = previousRow
            previousRow = currentRow
            currentRow = spareRow
        }

        return previousRow[height]
    }

    /**
     * 回傳 [text] 裡 [target] 出現的次數。
     * [loose] 為 false 時，誤差達到容許上限的段落必須與前後段緊鄰才計入；
     * [partialEnd] 為 false 時，句尾那段必須完全相符。
     */
    fun countMatches(
        text: String?,
        target: String?,
        loose: Boolean,
        partialEnd: Boolean = true
    ): Int {
        // Null or blank text or target counts as zero matches.
        if (text.isNullOrBlank() || target.isNullOrBlank()) return 0
        val t = spaces.replace(text, "")
        val pattern = spaces.replace(target, "")
        val m = pattern.length
        if (m == 0 || t.isEmpty()) return 0

        // 容許的編輯距離：2 字以內 0；3 字 1；更長為字數的一半
        val tolerance = when {
            m <= 2 -> 0
            m == 3 -> 1
            else -> m / 2
        }

        // previousCuts[i] = 切分 text[0..i) 的最小成本；
        // previousStart/previousCost 記錄最後一段的起點與比對成本（-1 表示該字被略過）
        val n = t.length
        // previousCuts[0] stays 0, the cost of the empty prefix.
        val previousCuts = FloatArray(n + 1)
        val previousStart = IntArray(n + 1)
        val previousCost = FloatArray(n + 1)

        for (i in 1..n) {
            // 模糊分詞：把目前第 i 字之前切出一段佛號，長度允許 ±tolerance 的伸縮。
            var bestCuts = previousCuts[i - 1] + 1f
            var bestStart = i - 1
            var bestCost = -1f

            // For m=4 and tolerance 2, the segments tried are 2 to 6 characters long and end just
            // before position i.
            val minimumWordLength = (m - tolerance).coerceAtLeast(1)
            val maximumWordLength = m + tolerance
            for (k in minimumWordLength..maximumWordLength) {
                val start = i - k
                // A longer k only moves start further left, so once start is negative the rest are
                // out of range too.
                if (start < 0) break
                val cost = editDistance(t, start, i, pattern)
                // With partialEnd false, a segment ending at the last character must match with
                // cost 0, so a half-spoken phrase at the end is not counted.
                if (cost > tolerance || (!partialEnd && i == n && cost > 0f)) continue

                // 每段佛號減 0.5，讓比對成功的段落優先於逐字略過。
                val candidateCuts = previousCuts[start] + cost - 0.5f
                // The strict comparison keeps the earlier candidate on a tie, either the skip or
                // the shorter segment.
                if (candidateCuts < bestCuts) {
                    bestCuts = candidateCuts
                    bestStart = start
                    bestCost = cost
                }
            }

            previousCuts[i] = bestCuts
            previousStart[i] = bestStart
            previousCost[i] = bestCost
        }

        val starts = ArrayList<Int>()
        val ends = ArrayList<Int>()
        val costs = ArrayList<Float>()
        var position = n
        // Each step jumps to the recorded start, which is at most position-1, so the walk ends at
        // 0; only entries with a cost of 0 or more are phrase segments.
        while (position > 0) {
            val start = previousStart[position]
            if (previousCost[position] >= 0f) {
                starts.add(start)
                ends.add(position)
                costs.add(previousCost[position])
            }
            position = start
        }
        // The walk collects segments from the end backwards, so all three lists are reversed into
        // text order.
        starts.reverse()
        ends.reverse()
        costs.reverse()

        var matches = 0
        for (phraseIndex in starts.indices) {
            // For m=4 a cost of 2 is at tolerance but 1.5 is not; for m=3 any cost of 1 is.
            val atTolerance = !loose && tolerance > 0 && costs[phraseIndex] >= tolerance
            // 誤差達到上限的段落，須與前一段或後一段緊鄰才計入。
            if (atTolerance) {
                // Adjacent means no skipped character lies between the two segments.
                val linksPrevious = phraseIndex > 0 && ends[phraseIndex - 1] == starts[phraseIndex]
                val linksNext = phraseIndex + 1 < starts.size && starts[phraseIndex + 1] == ends[phraseIndex]
                if (!linksPrevious && !linksNext) continue
            }
            matches++
        }
        return matches
    }
}
