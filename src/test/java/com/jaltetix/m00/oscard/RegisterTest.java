/*
 * Runs the sign-up and forgotten-password screens in order: the login link, RegisterActivity for
 * the id and birthday, ValidateActivity for the phone and SMS code, then SetPasswordActivity. Each
 * screen is launched from the intent its predecessor started, so a missing step fails
 * awaitStarted. The first test goes all the way to a sign-in with the new password; the second
 * checks that empty or refused input keeps the user on the same screen and starts nothing.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.RegisterActivity;
import com.jaltetix.m00.oscard.activity.SetPasswordActivity;
import com.jaltetix.m00.oscard.activity.ValidateActivity;

import org.junit.Test;

/** Registration (and the forgotten password) through the birthday, the SMS code and a new password. */
public class RegisterTest extends AppTest {

    @Test
    public void registrationWithTheSmsCodeSetsAPasswordThatSignsIn() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        TextView link = login.findViewById(R.id.tvRegister);
        // The register link is a ClickableSpan inside the text, so the first span is called
        // directly instead of clicking the view.
        ClickableSpan span = ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0];
        assertEquals(login.getString(R.string.msg_registerAttention), messageAfter(() -> span.onClick(link)));
        // The attention message must be confirmed before RegisterActivity is started.
        latestDialog().findViewById(R.id.btnConfirm).performClick();

        RegisterActivity register = launch(RegisterActivity.class, awaitStarted(RegisterActivity.class));
        type(register, R.id.etMemId, "B223456789");
        // The birthday is typed without separators; the next screen opening shows that this form
        // is accepted.
        type(register, R.id.etBirthday, "19900708");
        // Requests still end when the user leaves the screen before the server answers.
        leaveWhileTheServerAnswers(register, () -> clickAgreeing(register.findViewById(R.id.btnNextStep)));

        ValidateActivity validate = launch(ValidateActivity.class, awaitStarted(ValidateActivity.class));
        validate.findViewById(R.id.btnCallCustomerService).performClick();
        Intent dial = nextStarted();
        // Action and data are joined, so one assertion checks both the dial action and the number.
        assertEquals(Intent.ACTION_DIAL + " tel:0800000000", dial.getAction() + " " + dial.getDataString());
        type(validate, R.id.etPhoneNum, "0933222111");
        View getCode = validate.findViewById(R.id.btnGetValidateCode);
        // The message masks the middle of the phone number.
        assertEquals("驗證碼已發送至 0933***111", messageAfter(() -> leaveWhileTheServerAnswers(validate, getCode::performClick)));
        // The code button stays disabled while the countdown runs.
        await(() -> !getCode.isEnabled());
        // the countdown runs
        await(() -> text(validate.getWindow().getDecorView(), R.id.tvEffectiveTime).matches(".* 29\\d .*"));

        // The code issued for this phone is entered, which lets the next step start
        // SetPasswordActivity.
        type(validate, R.id.etValidateCode, smsCode("0933222111"));
        validate.findViewById(R.id.btnNextStep).performClick();
        Intent toSet = awaitStarted(SetPasswordActivity.class);
        // ValidateActivity is paused, stopped and destroyed before the next screen opens, as
        // leaving it would do.
        controller(validate).pause().stop().destroy();

        assertEquals("註冊完成，請登入", setPassword(launch(SetPasswordActivity.class, toSet), "Mei99999", "Mei99999"));
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        awaitStarted(LoginActivity.class);

        // Signing in with the new password and finding the registered account's name shows that
        // the password was set.
        View header = ((NavigationView)
                signIn("B223456789", "Mei99999").findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("陳美玲", text(header, R.id.tvLaborName));
    }

    @Test
    public void emptyOrWrongBirthdayAndEmptySmsCodeAreRefused() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.tvForgetPassword).performClick();
        Intent forget = awaitStarted(RegisterActivity.class);
        // The forgotten-password link starts the same RegisterActivity with isForgetPassword set
        // to true.
        assertTrue(forget.getBooleanExtra("isForgetPassword", false));
        RegisterActivity register = launch(RegisterActivity.class, forget);
        // In that mode the screen shows the forgotten-password title.
        assertEquals(register.getString(R.string.title_forgetPassword), text(register.getWindow().getDecorView(), R.id.tvTitle));

        type(register, R.id.etMemId, ID_NO);
        // With the id typed but no birthday, the app refuses locally.
        assertEquals(register.getString(R.string.msg_emptyAccountBirthday),
                messageAfter(() -> clickAgreeing(register.findViewById(R.id.btnNextStep))));
        // The progress bar stays hidden, which shows that no request was started.
        assertEquals(View.GONE, register.findViewById(R.id.progressBar).getVisibility());

        type(register, R.id.etBirthday, "19850313");
        // The server refuses a birthday that does not match the id.
        assertEquals("身分證號或生日錯誤", messageAfter(register.findViewById(R.id.btnNextStep)::performClick));
        // A null nextStarted means the refusal opened no new screen.
        assertNull(nextStarted());

        type(register, R.id.etBirthday, "1985-03-12");
        register.findViewById(R.id.btnNextStep).performClick();
        ValidateActivity validate = launch(ValidateActivity.class, awaitStarted(ValidateActivity.class));
        assertEquals(validate.getString(R.string.msg_emptyValidateCode), messageAfter(validate.findViewById(R.id.btnNextStep)::performClick));
        // a code the server refuses keeps the user here
        type(validate, R.id.etValidateCode, "000000");
        // No code was requested first, so the server refuses this one.
        assertEquals("請先取得驗證碼", messageAfter(validate.findViewById(R.id.btnNextStep)::performClick));
        assertNull(nextStarted());
        // The screen stays open after the refusal.
        assertFalse(validate.isFinishing());
    }
}
