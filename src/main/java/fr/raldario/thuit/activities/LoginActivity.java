package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import fr.raldario.core.dao.rest.CatalogDaoImpl;
import fr.raldario.core.dao.rest.EnterpriseDaoImpl;
import fr.raldario.core.dao.rest.FactDaoImpl;
import fr.raldario.core.dao.rest.FormDaoImpl;
import fr.raldario.core.dao.rest.LandDaoImpl;
import fr.raldario.core.dao.rest.utils.Asynchronous;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.slc_med_core.dao.rest.BiologyAnalysisDaoImpl;
import fr.raldario.slc_med_core.dao.rest.CityDoctorDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.rest.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.rest.PrescriptionDaoImpl;
import fr.raldario.thuit_core.dao.rest.SamplerDaoImpl;
import fr.raldario.thuit_core.dao.rest.SamplerEstablishmentDaoImpl;
import fr.raldario.thuit_core.dao.rest.ThuitParamsDaoImpl;

/**
 * The launcher: logs the sampler in, loads the laboratory's reference data and the day's
 * appointments into the local database, then opens the appointments list. Started with
 * reconnect=true (request 27) after a login failure, it logs in again, hands the new Environment
 * to the application, broadcasts "ENVIRONMENT_REFRESH" and returns.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String EXTRA_RECONNECT = "fr.raldario.thuit.activities.LoginActivity.reconnect";

    private EditText mLaboratory;
    private EditText mLogin;
    private EditText mPassword;
    private TextView mError;
    private Button mButton;
    private boolean mReconnect;

    public static Intent newInstance(Context context, boolean reconnect) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_RECONNECT, reconnect);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLaboratory = findViewById(R.id.login_laboratory);
        mLogin = findViewById(R.id.login_login);
        mPassword = findViewById(R.id.login_password);
        mError = findViewById(R.id.login_error);
        mButton = findViewById(R.id.login_button);
        mReconnect = getIntent().getBooleanExtra(EXTRA_RECONNECT, false);
        Environment current = ((ThuitApplication) getApplication()).getEnvironment();
        if (current != null) {
            mLaboratory.setText(current.getLabo());
            mLogin.setText(current.getLogin());
        }
        mButton.setOnClickListener(v -> login());
    }

    private void login() {
        if (mPassword.getText().length() == 0) {
            showError(getString(R.string.login_error_password));
            return;
        }
        Environment environment = new Environment();
        environment.setUrl(Environment.URL);
        environment.setLabo(mLaboratory.getText().toString().trim());
        environment.setLogin(mLogin.getText().toString().trim());
        environment.setPassword(mPassword.getText().toString());
        mError.setVisibility(View.GONE);
        mButton.setEnabled(false);
        new LoginTask(this).execute(environment);
    }

    private void showError(String message) {
        mError.setText(message);
        mError.setVisibility(View.VISIBLE);
        mButton.setEnabled(true);
    }

    private class LoginTask extends Asynchronous<Environment, Void, Environment> {

        LoginTask(Context context) {
            super(context);
        }

        @Override
        protected Environment doIt(Environment... environments) {
            Context context = getContext();
            Environment environment = environments[0];
            environment.setSampler(new SamplerDaoImpl(context).login(environment));
            environment.setParams(new ThuitParamsDaoImpl(context).find(environment));
            environment.setOffice(new EstablishmentSampleDaoImpl(context).findOffice(environment));
            environment.setEstablishmentCareDefault(new EnterpriseDaoImpl(context).findCareDefault(environment));
            if (!mReconnect) {
                new CatalogDaoImpl(context).find(environment);
                new LandDaoImpl(context).find(environment);
                new FormDaoImpl(context).find(environment);
                new EnterpriseDaoImpl(context).find(environment);
                new EstablishmentSampleDaoImpl(context).find(environment);
                new SamplerEstablishmentDaoImpl(context).find(environment);
                new BiologyAnalysisDaoImpl(context).find(environment);
                new CityDoctorDaoImpl(context).find(environment);
                new PrescriptionDaoImpl(context).find(environment);
                new FactDaoImpl(context).find(environment);
                new AppointmentDaoImpl(context).findBySampler(environment, environment.getSampler().getServerPK(), new Date());
            }
            return environment;
        }

        @Override
        protected void onSuccessExecute(Environment environment) {
            ((ThuitApplication) getApplication()).setEnvironment(environment);
            if (mReconnect) {
                sendBroadcast(new Intent("ENVIRONMENT_REFRESH"));
                setResult(RESULT_OK);
            } else {
                startActivity(AppointmentsActivity.newInstance(LoginActivity.this));
            }
            finish();
        }

        @Override
        protected void onLoginFailExecute(LoginException exception) {
            showError(getString(R.string.login_error_password));
        }

        @Override
        protected void onFailExecute(Exception exception) {
            showError(getString(R.string.login_error_server, exception.getMessage()));
        }
    }
}
