/*
 * Draws a 100 by 40 pixel captcha: a white background, six randomly coloured lines, then four
 * random characters. The instance remembers their text until the next getImage call. output
 * encodes an image onto a stream as JPEG.
 */
package com.ixvetro.modules.captcha.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * 图形验证码：随机字母和数字画在一张小图片上
 */
public class CaptchaUtils {

    /**
     * 55 characters; I, O, i, l, o, 0 and 1 are left out.
     */
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
    private static final int WIDTH = 100;
    private static final int HEIGHT = 40;
    private static final int LENGTH = 4;

    private final Random random = new Random();

    /**
     * Null until getImage has run. Each call replaces it, so read getText right after the getImage
     * call it belongs to.
     */
    private String text;

    /**
     * 生成新的验证码图片，getText() 返回这张图片上的文字
     */
    public BufferedImage getImage() {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        // 干扰线
        for (int i = 0; i < 6; i++) {
            g.setColor(randomColor());
            g.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            char c = CHARS.charAt(random.nextInt(CHARS.length()));
            sb.append(c);
            g.setColor(randomColor());
            // The four characters start at x 8, 30, 52 and 74 on baseline 30, each in its own
            // random colour.
            g.drawString(String.valueOf(c), 8 + i * 22, 30);
        }
        g.dispose();
        text = sb.toString();
        return image;
    }

    public String getText() {
        return text;
    }

    public static void output(BufferedImage image, OutputStream out) throws IOException {
        // The image is TYPE_INT_RGB, without an alpha channel, which the JPEG encoder accepts.
        ImageIO.write(image, "JPEG", out);
    }

    private Color randomColor() {
        // Each channel stays below 150, so lines and text stay dark against the white background.
        return new Color(random.nextInt(150), random.nextInt(150), random.nextInt(150));
    }
}
