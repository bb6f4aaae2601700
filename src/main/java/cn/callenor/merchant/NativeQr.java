package cn.callenor.merchant;

/** Pickup codes as the server issues them: eight digits, typed or read from the customer's QR code. */
final class NativeQr {
    static boolean validCode(String code) { return code != null && code.matches("[0-9]{8}"); }
}
