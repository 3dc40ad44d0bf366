package app.ixtarex;

final class EngineTrust {
    static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEs+W6wtholaN4SVTrLQuthxBsIZsnUr0Jk1H7I1AeZDuyLDak6kAZClpjiaU7ht/KjBdXso/BenHeBb1N1DmA5Q==";
}
