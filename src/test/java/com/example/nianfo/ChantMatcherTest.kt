/*
 * Tests ChantMatcher.countMatches, which counts how often a target phrase occurs in recognized
 * text, after init has loaded the same-sound table. The cases fix its rules. Characters sharing a
 * reading count as the phrase's own. Tolerance for misread characters grows with phrase length
 * when loose. Strict mode accepts a misread at the limit only beside another phrase. partialEnd
 * decides whether the final phrase may be incomplete.
 */
package com.example.nianfo

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChantMatcherTest {
    @Before fun setUp() = ChantMatcher.init(app)

    @Test fun sameSoundCharactersFromPinyinTableCountAsThePhrase() {
        // Without the table 弥 and 驼 would be two misreads, which strict matching refuses alone.
        assertEquals(1, ChantMatcher.countMatches("阿弥驼佛", "阿彌陀佛", loose = false))
        // Phrases separated by a space and written with 无 or 無 each count, giving 2.
        assertEquals(2, ChantMatcher.countMatches("南无 南無", "南無", loose = false))
    }

    @Test fun toleranceFollowsPhraseLength() {
        // A two-character phrase allows no misread even when loose.
        assertEquals(0, ChantMatcher.countMatches("南是", "南無", loose = true))
        // A three-character phrase allows one misread when loose but not two.
        assertEquals(1, ChantMatcher.countMatches("彌是佛", "彌陀佛", loose = true))
        assertEquals(0, ChantMatcher.countMatches("是是佛", "彌陀佛", loose = true))
        // A four-character phrase allows two misreads when loose but not three.
        assertEquals(1, ChantMatcher.countMatches("阿是陀是", "阿彌陀佛", loose = true))
        assertEquals(0, ChantMatcher.countMatches("阿是是是", "阿彌陀佛", loose = true))
    }

    @Test fun strictCountsAMisreadAtTheLimitOnlyNextToAnotherPhrase() {
        assertEquals(0, ChantMatcher.countMatches("阿是陀是", "阿彌陀佛", loose = false))
        assertEquals(1, ChantMatcher.countMatches("阿是陀是", "阿彌陀佛", loose = true))
        assertEquals(2, ChantMatcher.countMatches("阿彌陀佛阿是陀是", "阿彌陀佛", loose = false))
    }

    @Test fun withoutPartialEndTheLastPhraseMustBeExact() {
        assertEquals(2, ChantMatcher.countMatches("阿彌陀佛是是陀佛", "阿彌陀佛", loose = true, partialEnd = true))
        assertEquals(1, ChantMatcher.countMatches("阿彌陀佛是是陀佛", "阿彌陀佛", loose = true, partialEnd = false))
    }
}
