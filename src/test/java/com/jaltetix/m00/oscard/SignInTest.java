package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;

import com.jaltetix.m00.oscard.activity.MainActivity;

import org.junit.Test;

public class SignInTest extends AppTest {
    @Test
    public void passwordLoginOpensMainWithTheNameInTheDrawer() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        android.view.View header = ((com.google.android.material.navigation.NavigationView)
                main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("王大明", text(header, R.id.tvLaborName));
    }
}
