package com.tw.miviza.games.oshirore;

/**
 * The launcher activity: the game with the MiviZa SNS login.
 */
public class MainActivity extends MivizaMainActivity {
}
