package cn.callenor.merchant;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

/** Business days and chat labels in China time. */
final class NativeDates {
    static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");

    static String today() { return LocalDate.now(CHINA).toString(); }

    /** The yyyy-MM-dd day of a server time in China, or "" when it cannot be read. */
    static String businessDay(String time) {
        ZonedDateTime at = parse(time);
        return at == null ? "" : at.toLocalDate().toString();
    }

    /**
     * Accepts ISO times with an offset, "yyyy-MM-dd HH:mm:ss" in China time and epoch milliseconds.
     */
    static ZonedDateTime parse(String time) {
        if (time == null || time.trim().isEmpty()) return null;
        String value = time.trim().replace(' ', 'T');
        try { return OffsetDateTime.parse(value).atZoneSameInstant(CHINA); } catch (RuntimeException ignored) {}
        try { return LocalDateTime.parse(value).atZone(CHINA); } catch (RuntimeException ignored) {}
        try { return Instant.ofEpochMilli(Long.parseLong(value)).atZone(CHINA); } catch (RuntimeException ignored) {}
        return null;
    }

    /**
     * The label above a chat message: empty within five minutes of the previous message, else the
     * time, prefixed by 昨天, the date, or the year and date as it lies further from now.
     */
    static String chatTime(String time, String previous, long now) {
        ZonedDateTime at = parse(time), before = parse(previous);
        if (at == null) return "";
        if (before != null && Math.abs(Duration.between(before, at).toMinutes()) < 5) return "";
        LocalDate day = at.toLocalDate(), current = Instant.ofEpochMilli(now).atZone(CHINA).toLocalDate();
        String clock = String.format(Locale.CHINA, "%02d:%02d", at.getHour(), at.getMinute());
        if (day.equals(current)) return clock;
        if (day.equals(current.minusDays(1))) return "昨天 " + clock;
        if (day.getYear() == current.getYear()) return String.format(Locale.CHINA, "%d月%d日 %s", day.getMonthValue(), day.getDayOfMonth(), clock);
        return String.format(Locale.CHINA, "%d年%d月%d日 %s", day.getYear(), day.getMonthValue(), day.getDayOfMonth(), clock);
    }
}
